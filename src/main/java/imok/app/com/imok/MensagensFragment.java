/*
 * Shows the stored messages in a list: a tap opens a message's detail screen, and a long press
 * toggles its selection. idsSelected runs parallel to messages by position, and populateView
 * reloads both from the database, clearing all selections. The delete button puts the ids of the
 * selected messages in DataContext.ids and opens Settings_dialog with type 9 and subType true. A
 * positive "messageId" argument opens that message's detail once, on first load.
 */
package imok.app.com.imok;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.melnykov.fab.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

public class MensagensFragment extends Fragment {

	/**
	 * Entry i is true when messages.get(i) is selected; populateView replaces it so both lists
	 * keep the same size.
	 */
	List<Boolean> idsSelected = new ArrayList<Boolean>();
	private DatabaseManager bd;
	private ListView list;
	private List<Message> messages;
	private FloatingActionButton deletar;
	Integer drawableSelected;
	private Tracker mTracker;
	private int messageId;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.mensagens, container, false);
		mTracker = ((AnalyticsApplication) getActivity().getApplication())
				.getDefaultTracker();
		// The arguments must be present; a missing "messageId" key reads as 0, which opens
		// nothing.
		messageId =  getArguments().getInt("messageId");
		deletar = (FloatingActionButton) view.findViewById(R.id.lixeira);
		deletar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity().getApplicationContext(), Settings_dialog.class);
                intent.putExtra("type",9);
                List<Long> ids = new ArrayList<Long>();
                // Collects ids by position; for example, selections [false, true, true] gather the
                // ids of the second and third messages.
                for(int i = 0; i< idsSelected.size(); i++){
                    if(idsSelected.get(i)){
                        ids.add(new Long(messages.get(i).getId()));
                    }
                }
                if(ids.size() > 0){
                    // The ids reach the dialog through a shared static field rather than the
                    // intent, so it is set before the activity starts.
                    DataContext.ids = ids;
                    intent.putExtra("subType",true);
                    startActivityForResult(intent, 0);
                }else{
                    // With nothing selected, only a toast is shown and the dialog is not opened.
                    Toast.makeText(getActivity().getApplicationContext(),
                            R.string.selecione_msg , Toast.LENGTH_SHORT).show();
                }

            }
        });
		list = (ListView) view.findViewById(R.id.listView);
		populateView();

		return view;
	}

	@Override
	public void onResume() {
		mTracker.setScreenName("Image~Tela Mensagens");
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		super.onResume();
		// Reloading on resume picks up messages added or deleted elsewhere and clears every
		// selection.
		populateView();

	}
	
	public void populateView(){
		bd = new DatabaseManager(getActivity().getApplicationContext());
		messages = bd.getMessages();
		bd.close();
		idsSelected = new ArrayList<Boolean>();
		
		for (Message m : messages) {
			idsSelected.add(false);
		}
		
		ArrayAdapterMessage adapter = new ArrayAdapterMessage(
				getActivity().getApplicationContext(), R.layout.list_message,
				messages, idsSelected);
		list.setAdapter(adapter);

		drawableSelected = R.drawable.list_pressed_iokay;

		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent,
                                                   View view, int position, long id) {
                        // A long press flips the entry and dims or restores the name color.
                        // Returning true consumes the event, so the tap listener does not also
                        // open the detail screen.
                        if (!idsSelected.get(position)) {
                            TextView a = ((TextView) view.findViewById(R.id.txtNome));
                            a.setTextColor(Color.parseColor("#80808080"));
                            idsSelected.set(position, true);
                            return true;
                        } else{
                            TextView a = ((TextView) view.findViewById(R.id.txtNome));
                            a.setTextColor(Color.parseColor("#B0FFFFFF"));
                            idsSelected.set(position, false);
                            return true;
                        }

			
			}
		});
		

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                        @Override
                                        public void onItemClick(AdapterView<?> parent,
                                                                View view, int position, long id) {

                                            Intent i = new Intent(view.getContext(), MessageDetail.class);
                                            // The tapped position indexes messages, so the adapter
                                            // order must match the loaded list.
                                            i.putExtra("message_id", messages.get(position).getId());
                                            startActivity(i);
                                        }
                                    }
		);
		
		
		// onCreateView and onResume both call populateView; resetting messageId to 0 after the
		// first opening keeps the detail screen from opening again on resume.
		if(messageId>0){
			Intent i = new Intent(getActivity(), MessageDetail.class);
		    i.putExtra("message_id", messageId);
		    startActivity(i);
		    messageId = 0;
		}
	}

	

}
