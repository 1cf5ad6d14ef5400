/*
 * Draws a mixed array of contacts and groups in one row layout. A contact row shows name, phone
 * number and the single-contact icon with the switch hidden. A group row shows the name, the label
 * "Grupo", the group icon and a switch for the group's enabled state that saves the group on every
 * toggle.
 */
package imok.app.com.imok;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

public class ArrayAdapterContactOrGroup extends ArrayAdapter {

	Context mContext;
	int layoutResourceId;
	/**
	 * Holds Anjo or Group items; any other type makes the group cast in getView throw.
	 */
	Object data[] = null;

	public ArrayAdapterContactOrGroup(Context context, int layoutResourceId, Object[] data){
		super(context, layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
		this.mContext = context;
		this.data = data;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;

        if(row == null)
        {
			LayoutInflater inflater = LayoutInflater.from(mContext);
			row = inflater.inflate(layoutResourceId, parent, false);
        }
		
		TextView name = (TextView)row.findViewById(R.id.txtNome);
		TextView ddd = (TextView)row.findViewById(R.id.txt_num);	
		Switch s = (Switch)row.findViewById(R.id.group_switch);
		try{
			// A failed cast here sends the row to the group branch in the catch block.
			Anjo objectItem = (Anjo)data[position];
			s.setVisibility(View.GONE);
			
			name.setText(objectItem.getName());
			ddd.setText(objectItem.getPhoneNumber());
			ImageView icon = (ImageView)row.findViewById(R.id.group_icon);
			icon.setImageResource(R.drawable.single_full);
		}catch(Exception e){
			// Not a contact, so the item is a group
			final Group objectItem = (Group)data[position];
			// A reused row may come from a contact (switch hidden) or another group (its listener).
			s.setVisibility(View.VISIBLE);
			// The old listener is removed before setChecked, so restoring the stored state does
			// not save the group or show a toast.
			s.setOnCheckedChangeListener(null);
			if(objectItem.isEnabled()){
				s.setChecked(true);
			}else{
				s.setChecked(false);
			}
			// Each toggle saves the group at once.
			s.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Each toggle opens and closes its own database connection.
					DatabaseManager bd = new DatabaseManager(getContext());
					objectItem.setEnabled(isChecked);
					bd.updateGroup(objectItem);
					bd.closeDB();
					if(isChecked)
						Toast.makeText(getContext(), getContext().getResources().getString(R.string.group) + " " + objectItem.getName() + " " + getContext().getResources().getString(R.string.active_group), Toast.LENGTH_SHORT).show();
					else
						Toast.makeText(getContext(), getContext().getResources().getString(R.string.group) + " " + objectItem.getName() + " " + getContext().getResources().getString(R.string.disable_group), Toast.LENGTH_SHORT).show();
				}
			});
			ImageView icon = (ImageView)row.findViewById(R.id.group_icon);
			icon.setImageResource(R.drawable.group_icon_full);
			name.setText(objectItem.getName());
			ddd.setText("Grupo");	
		}

		
        return row;
	}
}
