package imok.app.com.imok;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.List;

/**
 * Lists the stored angels; picking one makes its number the priority contact and closes the
 * screen.
 */
public class Contatos_list extends Activity {
	private DatabaseManager bd;
	private ListView list;
	private Anjo[] anjosData;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_contatos_list);
		
		list = (ListView)findViewById(R.id.listView);
		
		populateView();	
				
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.contatos_list, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();

		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}	
	
	/**
	 * Opens the database for one read and closes it before the adapter is built, so the adapter
	 * only holds the copied array.
	 */
	public void populateView() {
		bd = new DatabaseManager(getApplicationContext());
		
		List<Anjo> anjos = bd.getAllAnjos();
		
		bd.close();
		
		//converte lista para array
		anjosData = new Anjo[anjos.size()];
		
		// Fills the array at the same indices as the list, so a list position maps straight to
		// anjosData.
		for (int i = anjos.size() -1; i >= 0; i--){
			anjosData[i] = anjos.get(i);
		}
		
		//nome do layout de cada registro
		ArrayAdapter<Anjo> adapter = new ArrayAdapterContactOrGroup(getApplicationContext(), R.layout.list_group_contact, anjosData);
		
		list.setAdapter(adapter);
		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				// Opens a fresh connection per click because the one from populateView is already
				// closed.
				bd = new DatabaseManager(getApplicationContext());
				Preferences p = bd.getPreferences();
				
				// Only the phone number is stored as the priority contact, not the name.
				p.setPrioritario(anjosData[position].getPhoneNumber());
					
				bd.updatePrefs(p);
				bd.close();
				
				String resposta = getApplicationContext().getResources().getString(R.string.prefs_alterado) + " " + anjosData[position].getName();
				Toast.makeText(getApplicationContext(),  resposta, Toast.LENGTH_LONG).show();
				finish();
				
			}
		});
		
	}	
	
}
