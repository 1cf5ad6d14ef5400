/*
 * Shows and edits one contact, which is either a stored contact found by the id in the "cel" extra
 * or a group member passed serialized as "contact" together with its "group". The fields anjo,
 * group and isGroup are set once in onCreate, and every button handler reads them to choose
 * between the contact table and the group's JSON member list. Saving validates and normalizes the
 * number, then rewrites the group entry or updates the contact; a photo picked through foto
 * arrives in onActivityResult and is kept in pic until update stores it. Deleting removes the
 * group entry or the stored contact.
 */
package imok.app.com.imok;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnjoDetail extends Activity{

	private EditText nome, cel, country;
	/**
	 * imagem turns true only after a picked image was decoded and compressed into pic; isGroup
	 * decides whether edits go to the group's members or to the contact table.
	 */
	private boolean imagem = false, isGroup;
	private DatabaseManager bd;
	/**
	 * Links the picker started by foto to its result in onActivityResult.
	 */
	private static final int REQUEST_CODE = 1;
	private Anjo anjo;
	private TextView apagar, save, titulo, sigla, main;
	private ImageView icone;
	private byte[] pic;
	private Group group;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_anjo_detail);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		nome = (EditText)findViewById(R.id.input_name);	
		
		cel = (EditText)findViewById(R.id.editText);		
		titulo = (TextView)findViewById(R.id.new_title);
		apagar = (TextView)findViewById(R.id.erase);
		save = (TextView)findViewById(R.id.save);
		main = (TextView)findViewById(R.id.main);
		icone = (ImageView)findViewById(R.id.isiokay);
		
		cel.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
		cel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		bd = new DatabaseManager(getApplicationContext());
		// When the extra is absent, -10 is looked up as the id; a null result sends the activity
		// into the group-member branch below.
		int id = getIntent().getIntExtra("cel", -10);	
		isGroup = false;
		anjo = bd.getAnjoById(id);
		// Group-member branch: the contact and its group come serialized in the intent, and the
		// main-contact button is hidden because priority applies to stored contacts.
		if(anjo == null){
			anjo = (Anjo) getIntent().getSerializableExtra("contact");
			group = (Group) getIntent().getSerializableExtra("group");
			findViewById(R.id.main).setVisibility(View.GONE);
			isGroup = true;
		}
		
		Toast.makeText(getApplicationContext(), anjo.getName(), Toast.LENGTH_SHORT).show();
		nome.setText(anjo.getName());
		cel.setText(anjo.getPhoneNumber());	
		
		apagar.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				delete(v);				
			}
		});
		
		save.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				update(v);
			}
		});
		
		main.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				setMainContact();
			}
		});
		
		findViewById(R.id.situation).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// solicitar takes a list, so the single contact is wrapped in one.
				ArrayList<Anjo> anjos = new ArrayList<Anjo>();
				anjos.add(anjo);
				DataContext.imokController.solicitar(anjos, getApplicationContext());
				Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.enviado), Toast.LENGTH_SHORT).show();
				finish();
				
			}
		});
		
		// Only an iokay value of 1 shows the status icon; any other value hides it.
		if(anjo.getIokay() == 1)
			icone.setVisibility(View.VISIBLE);
		else
			icone.setVisibility(View.GONE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.anjo_detail, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
    
    /**
     * Opens the system picker for any openable image; the chosen image comes back to
     * onActivityResult under REQUEST_CODE.
     */
    public void foto(View v) {

		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		startActivityForResult(intent, REQUEST_CODE);
	}
    
    public void delete(View v){
    	if(isGroup){
			try {
				deleteGroupContact(anjo.getName(), anjo.getPhoneNumber());
			} catch (Exception e) {
				e.printStackTrace();
			}    	
    	}else{    	
	    	bd.deleteAnjo(anjo.getId());	    	
		  	Preferences p = bd.getPreferences();
		  	// The priority preference stores a phone number, so it is reset to "empty" when the
		  	// deleted contact held it, leaving no reference to a removed entry.
		  	if(p.getPrioritario().equals(anjo.getPhoneNumber())){		  		
		  		p.setPrioritario("empty");
		  		bd.updatePrefs(p);
		  	}
    	}
	  	bd.close();
	  	Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.apagado), Toast.LENGTH_SHORT).show();
    	finish();
		
	}
	
	/**
	 * Requires a name of at least 1 character and a number of at least 5 before dashes, spaces and
	 * parentheses are stripped; the stripped number is what gets validated and saved.
	 */
	public void update(View v) {
		cel.setError(null);
		String name = nome.getText().toString();
		String number = cel.getText().toString();
		NumberValidator validator = new NumberValidator(this); 
		// The length check runs on the formatted text, so "12-34" passes here with five characters
		// and only four digits; the validator then decides.
		if(!(name.length() >= 1 && number.length() >= 5)){
			Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.campos), Toast.LENGTH_SHORT).show();
			return;
		}
		// The formatting watcher inserts dashes, spaces and parentheses, so they are stripped before
		// validation and storage.
		if(number.contains("-")){
			number = number.replace("-", "");
		}
		if(number.contains(" ")){
			number = number.replace(" ", "");
		}	
		// Parentheses are removed unconditionally; replace leaves the string unchanged when none
		// are present.
		number = number.replace("(", "").replace(")", "");
		// An empty string means the number is valid; any other text is shown as the field's error
		// and nothing is saved.
		String err = validator.validatePhoneNumber(this, number); 
		if(!err.isEmpty()){
			cel.setError(err);
			return;
		}
			
		// A leading zero is dropped only after validation, so "011987" is stored as "11987".
		if(number.substring(0, 1).equals("0"))
			number = number.substring(1, number.length());
    	    	
		
		// The group branch finds the member by anjo's old name and number, which is why anjo is
		// not changed before this call.
		if(isGroup){
			try {
				updateGroupContact(name,number);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else{		
			anjo.setName(name);
			anjo.setPhoneNumber(number);
			// The photo is replaced only when a pick succeeded during this screen's lifetime.
			if(imagem){
				anjo.setFoto(pic);
			}
			bd.updateAnjo(anjo);				
		}
		Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.salvo), Toast.LENGTH_SHORT).show();		
		bd.close();
		finish();		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){		
    	// Reset first, so a cancelled or failed pick leaves update without a photo even if an
    	// earlier pick had succeeded.
    	imagem = false;
        // Verifica se o resultado está OK
		
        if (requestCode == REQUEST_CODE && resultCode == RESULT_OK) {
			try {
				// Recupera a foto através de um InputStream na resolver
				InputStream inputStream = this.getContentResolver().openInputStream(data.getData());
				Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
				// close the streams
				inputStream.close();
				// Scaled to a height of 80, keeping the width/height ratio: 1600×1200 gives 107×80.
				Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.round((bitmap.getWidth() / (float) bitmap.getHeight()) * 80), 80, false);
				
				//Converte para byte
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				// PNG is lossless, so the quality value 80 does not change the output.
				scaled.compress(Bitmap.CompressFormat.PNG, 80, stream);
				pic = stream.toByteArray();
				
				imagem = true;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch(IllegalArgumentException e){
				Toast.makeText(getApplicationContext(), "Error", Toast.LENGTH_SHORT).show();
			}catch(Exception e){
				Toast.makeText(getApplicationContext(), "Error", Toast.LENGTH_SHORT).show();
			}
        }
		
    }
	
	/**
	 * Makes this contact's phone number the priority preference and closes the screen.
	 */
	private void setMainContact() {
		Preferences p = bd.getPreferences();
		p.setPrioritario(anjo.getPhoneNumber());
		bd.updatePrefs(p);
		bd.closeDB();
		finish();
	}
	
	/**
	 * Rewrites every member whose name and cel equal anjo's current values, including duplicates,
	 * then saves the group through a separate DatabaseManager that shadows the field.
	 */
	private void updateGroupContact(String name, String phoneNumber) throws JSONException{
		JSONArray members = new JSONArray(group.getMembers());
		for(int i = 0; i < members.length(); i++){
			JSONObject obj = members.getJSONObject(i);
			if(obj.get("name").equals(anjo.getName()) && obj.get("cel").equals(anjo.getPhoneNumber())){
				obj.put("name", name);
				obj.put("cel", phoneNumber);
				members.put(i,obj);
			}
		}
		group.setMembers(members.toString());
		DatabaseManager bd = new DatabaseManager(getApplicationContext());
		bd.updateGroup(group);
		bd.closeDB();		
	}
	
	/**
	 * Keeps each member that differs in name or cel, so all exact matches are removed, including
	 * duplicates; then saves the group as updateGroupContact does.
	 */
	private void deleteGroupContact(String name, String phoneNumber) throws JSONException{
		JSONArray members = new JSONArray(group.getMembers());
		JSONArray res = new JSONArray();
		for(int i = 0; i < members.length(); i++){
			JSONObject obj = members.getJSONObject(i);
			if(!(obj.get("name").equals(name)) || !(obj.get("cel").equals(phoneNumber))){
				res.put(obj);
			}
		}
		group.setMembers(res.toString());
		DatabaseManager bd = new DatabaseManager(getApplicationContext());
		bd.updateGroup(group);
		bd.closeDB();
	}
}
