/*
 * Lists the stored groups followed by the individual contacts, rebuilt from the database when the
 * view is created and on every resume. A tap on a row opens AnjoDetail with the contact's id, or
 * GroupView with the serialized group. Floating buttons share an invitation, create a contact
 * (gated by the "payed" flag in the "assinatura" preferences once more than one contact exists) or
 * create a group (gated by the same flag). Each resume also reports a screen view to the analytics
 * tracker.
 */
package imok.app.com.imok;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

public class AnjosFragment extends Fragment{

    private ListView list;
    private Anjo[] anjosData;
    /**
     * Reassigned by populateView and the new-group handler; the new-contact handler uses whichever
     * instance populateView last created.
     */
    private DatabaseManager bd;
    private FloatingActionButton novo, novo_grupo, invite;
    private FloatingActionMenu menu;
    private Tracker mTracker;

    public AnjosFragment() {
        // Empty constructor required for fragment subclasses
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.anjos, container, false);
        list = (ListView) rootView.findViewById(R.id.listView);
        novo = (FloatingActionButton)rootView.findViewById(R.id.btn_contact_create);
        novo_grupo = (FloatingActionButton)rootView.findViewById(R.id.btn_group_create);
        invite = (FloatingActionButton)rootView.findViewById(R.id.invite);
        menu = (FloatingActionMenu)rootView.findViewById(R.id.material_design_android_floating_action_menu);
        mTracker = ((AnalyticsApplication) getActivity().getApplication()).getDefaultTracker();

        invite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Construct an Intent as normal
                String body = getString(R.string.invitation);
                // A plain-text ACTION_SEND through a chooser lets the user pick any app that can
                // share text.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.invite_subject));
                intent.putExtra(Intent.EXTRA_TEXT, body);
                startActivity(Intent.createChooser(intent, getResources().getString(R.string.invite_share)));
            }
        });

        novo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<Anjo> anjos = (ArrayList<Anjo>) bd.getAllAnjos();
                bd.close();
                SharedPreferences sh = getActivity().getApplicationContext().getSharedPreferences("assinatura",0);

                // With two or more stored contacts and no payment flag the billing popup is shown;
                // with zero or one contact NewAnjo opens directly.
                if(anjos.size() > 1 && !sh.getBoolean("payed", false)) {
                    FragmentActivity act = getActivity();
                    // The popup belongs to MainScreen, so under any other host activity the click
                    // does nothing.
                    if(act instanceof MainScreen) {
                        MainScreen mainScreen = (MainScreen) act;
                        mainScreen.showBillingPopup(v);
                    }

                }
                else {
                    Intent i = new Intent(getActivity().getApplicationContext(), NewAnjo.class);
                    getActivity().startActivity(i);
                }
            }
        });
        novo_grupo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bd = new DatabaseManager(getActivity().getApplicationContext());
                ArrayList<Group> gs = bd.getAllGroups();
                bd.close();
                SharedPreferences sh = getActivity().getApplicationContext().getSharedPreferences("assinatura",0);
                // A size is never negative, so only the payment flag decides here: unpaid users
                // get the billing popup and paid users open the group dialog.
                if(gs.size() >= 0 && !sh.getBoolean("payed", false)) {
                    FragmentActivity act = getActivity();
                    if(act instanceof MainScreen) {
                        MainScreen mainScreen = (MainScreen) act;
                        mainScreen.showBillingPopup(v);
                    }
                }else{
                    Intent i = new Intent(getActivity().getApplicationContext(), Settings_dialog.class);
                    i.putExtra("type", 11);
                    startActivity(i);
                }
            }
        });

        populateView();


        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        mTracker.setScreenName("Image~Tela Contatos");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        // Reloading on resume makes edits and deletions made in the detail screens appear in the
        // list.
        populateView();
        // Closes the floating menu without animation so it is collapsed on return.
        menu.close(false);
    }

    /**
     * Reads all contacts and groups, merges them into one array for the adapter and binds the
     * click listener to that same array.
     */
    public void populateView(){
        bd = new DatabaseManager(getActivity().getApplicationContext());
        ArrayList<Anjo> anjos = (ArrayList<Anjo>)bd.getAllAnjos();
        ArrayList<Group> grupos = bd.getAllGroups();
        bd.close();

        int j = 0;

        // Groups first, then single contacts
        final Object[] objects = new Object[anjos.size() + grupos.size()];
        // j runs across both loops: with 2 groups and 3 contacts, groups fill slots 0–1 and
        // contacts slots 2–4.
        for(int i = 0; i < grupos.size(); i++, j++){
            objects[j] = grupos.get(i);
        }
        for(int i = 0; i < anjos.size(); i++, j++){
            objects[j] = anjos.get(i);
        }
        ArrayAdapter<Object> adapter = new ArrayAdapterContactOrGroup(getActivity().getApplicationContext(), R.layout.list_group_contact, objects);
        list.setAdapter(adapter);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The captured array is the one given to the adapter, so a list position maps
                // directly to its item.
                Object[] o = objects;
                if(o[position] instanceof Anjo) {
                    Anjo item = (Anjo) o[position];
                    Intent i = new Intent(view.getContext(), AnjoDetail.class);
                    // Only the id is passed, under the "cel" key that AnjoDetail looks up.
                    i.putExtra("cel", item.getId());
                    startActivity(i);
                }else{
                    Group g = (Group) o[position];
                    Intent i = new Intent(view.getContext(), GroupView.class);
                    i.putExtra("group", g);
                    startActivity(i);
                }
            }
        });
    }
}
