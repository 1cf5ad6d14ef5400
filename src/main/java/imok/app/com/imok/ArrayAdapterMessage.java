/*
 * Draws message rows: the message text, the sender's name, an alert icon chosen from the alert
 * level and a location icon when coordinates exist. A parallel list of selection flags sets the
 * text colour of each row. idsSelected must have an entry for every message position, or get
 * throws.
 */
package imok.app.com.imok;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class ArrayAdapterMessage extends ArrayAdapter<Message> {

   Context mContext;
   int layoutResourceId;
   List<Message> messages = null;
   /**
    * One entry per message position; null leaves the text colour as the reused row had it.
    */
   List<Boolean> idsSelected = null;
   
   public ArrayAdapterMessage(Context context, int layoutResourceId, List<Message> messages, List<Boolean> idsSelected){
   	super(context, layoutResourceId, messages);
   	this.layoutResourceId = layoutResourceId;
   	this.mContext = context;
   	this.messages = messages;
   	this.idsSelected = idsSelected;
   	
   }
   
   /**
    * Suppresses the deprecation of Resources.getDrawable(int), used for each alert level.
    */
   @SuppressWarnings("deprecation")
	@Override
   public View getView(int position, View convertView, ViewGroup parent) {
   	View row = convertView;
       
       if(row == null)
       {
       	LayoutInflater inflater = LayoutInflater.from(mContext);
           row = inflater.inflate(layoutResourceId, parent, false);
       }
       
       Message objectItem = messages.get(position);
       // Levels 1 to 5 each pick a drawable; any other level leaves the alert icon's image and
       // visibility as the recycled row had them.
       int level = objectItem.getAlertLevel();
       
       TextView name = (TextView)row.findViewById(R.id.txtNome);
       TextView ddd = (TextView)row.findViewById(R.id.txt_num);	
       name.setText(objectItem.getText());   
       
       String n = objectItem.getFromName();
       Log.d("AS", "Name: " + n);
       ddd.setText(n);
       
       
       ImageView alert = (ImageView)row.findViewById(R.id.alert);
       ImageView location = (ImageView)row.findViewById(R.id.location);
       
       switch(level) {
       	case 1:
       		alert.setVisibility(View.VISIBLE);
       		alert.setImageDrawable(mContext.getResources().getDrawable(R.drawable.btn_ok_novo));
       		break;
       	case 2:
       		alert.setVisibility(View.VISIBLE);
       		alert.setImageDrawable(mContext.getResources().getDrawable(R.drawable.btn_amarelo_novo));
       		break;
       	case 3:
       		alert.setVisibility(View.VISIBLE);
       		alert.setImageDrawable(mContext.getResources().getDrawable(R.drawable.btn_vermelho_novo));
       		break;
       	case 4:
       		alert.setVisibility(View.VISIBLE);
       		alert.setImageDrawable(mContext.getResources().getDrawable(R.drawable.icon_status));
       		break;
       	case 5:
       		alert.setVisibility(View.VISIBLE);
       		alert.setImageDrawable(mContext.getResources().getDrawable(R.drawable.dangerplace_icon));
       		break;
       }
       
       
       // A location is shown only when both coordinates are non-zero.
       if(objectItem.getLatitude() != 0.0 && objectItem.getLongitude() != 0.0) 
       		location.setVisibility(View.VISIBLE);
       else
       		location.setVisibility(View.GONE);
       
       // Only a non-null flag changes the text colour.
       if(idsSelected.get(position) != null){
       	// Selected items get a dimmed text color
       	TextView nome = (TextView)row.findViewById(R.id.txtNome);
       	// Colours are ARGB: selected rows get grey at alpha 0x80, about half opacity; unselected
       	// rows get white at alpha 0xB0, about 69 percent.
       	if(idsSelected.get(position))
           	nome.setTextColor(Color.parseColor("#80808080"));
       	else
       		nome.setTextColor(Color.parseColor("#B0FFFFFF"));;
           
           if(position == 7)	this.notifyDataSetChanged();
           
        row.refreshDrawableState();
       }
       
       
       return row;
   }
   

}
