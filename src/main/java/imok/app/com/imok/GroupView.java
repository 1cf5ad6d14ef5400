/*
 * Shows one group passed in by intent, with its name and its member list parsed from a JSON
 * string. Every screen change goes through the group field g. onResume reloads g from the database
 * by id and rebuilds the list, and the delete dialog removes g and closes the screen. A button
 * opens NewAnjo to add a member, unless the subscription check blocks it. Tapping a member opens
 * AnjoDetail with that member and the group.
 */
package imok.app.com.imok;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.github.clans.fab.FloatingActionMenu;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupView extends Activity {
	private Group g;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// This serialized copy is swapped for a fresh database copy in onResume, which always runs
		// after onCreate.
		g = (Group)getIntent().getSerializableExtra("group");

		findViewById(R.id.btn_group_delete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDeleteDialog();
			}
		});

		findViewById(R.id.btn_contact_create).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final int MAX_ANGELS_ALLOWED = 0;

				try{
					// With the limit set to 0, the length test holds for any parsed array, so only
					// the "payed" flag in the "assinatura" preferences decides. Unpaid users get
					// the toast and stop here. A members string that fails to parse is caught
					// below and falls through to opening NewAnjo.
					if (new JSONArray(g.getMembers()).length() >= MAX_ANGELS_ALLOWED &&
							!(getApplicationContext().getSharedPreferences("assinatura", 0).getBoolean("payed", false))) {
						Toast limitAngels = Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.angels_limit), Toast.LENGTH_LONG);
						limitAngels.show();
						return;
					}
				}catch (Exception e){
					e.printStackTrace();
				}

				Intent i = new Intent(getApplicationContext(), NewAnjo.class);
				// NewAnjo gets type 1 together with the group the new member belongs to.
				i.putExtra("type", 1);
				i.putExtra("group", g);
				startActivity(i);
			}
		});
		
		((TextView)findViewById(R.id.group_name)).setText(g.getName());

		// Because onResume follows, the list is built twice when the screen is first shown.
		populateList();
	}

	@Override
	public void onResume(){
		super.onResume();

		FloatingActionMenu fm = (FloatingActionMenu)findViewById(R.id.material_design_android_floating_action_menu);
		// close(false) collapses the floating menu without animation, so it is shut whenever the
		// screen comes back.
		fm.close(false);

		DatabaseManager dm = new DatabaseManager(getApplicationContext());
		// Rereading by id picks up member changes saved while another screen was on top.
		g = dm.getGroupById(g.getId());
		dm.closeDB();

		Log.d("GROUP", g.toString());

		populateList();
	}

	public void populateList(){
		// Get ListView object from XML
		ListView members = (ListView) findViewById(R.id.members);

		try{
			// Each member is an object with "name" and "cel" keys. A missing key or bad JSON
			// throws, and the catch below leaves the list without a new adapter.
			JSONArray jsonMembers = new JSONArray(g.getMembers());
			final Object[] members_objects = new Object[jsonMembers.length()];
			for(int i = 0; i < jsonMembers.length(); i++){
				Anjo a = new Anjo();
				JSONObject o = jsonMembers.getJSONObject(i);
				a.setName(o.getString("name"));
				a.setPhoneNumber(o.getString("cel"));

				members_objects[i] = a;
			}

			//create array adapter
			ArrayAdapterContactOrGroup adapter = new ArrayAdapterContactOrGroup(getApplicationContext(), R.layout.list_group_contact, members_objects);
			// assign adapter to listview
			members.setAdapter(adapter);

			members.setOnItemClickListener(new AdapterView.OnItemClickListener(){

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
										long id) {
					Intent groupEdit = new Intent(getApplicationContext(), AnjoDetail.class);
					// The member object is cast back to Anjo, its type when it was stored in the
					// array.
					groupEdit.putExtra("contact", (Anjo)members_objects[position]);
					groupEdit.putExtra("group", g);
					startActivity(groupEdit);
				}
			});
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public void showDeleteDialog(){
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(GroupView.this, R.style.myDialog));
		builder.setTitle(R.string.remove_group);

		// Add the buttons
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				DatabaseManager dm = new DatabaseManager(getApplicationContext());
				// The group is deleted before finish, so the screen never reloads a removed group.
				dm.deleteGroup(g);
				dm.closeDB();
				finish();
			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// User cancelled the dialog
				dialog.cancel();
			}
		});

		// Create the AlertDialog
		AlertDialog dialog = builder.create();

		// Show it
		dialog.show();
	}
}
