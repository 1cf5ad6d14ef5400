package imok.app.com.imok.premium;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import imok.app.com.imok.R;

/**
 * The Bluetooth tag status on the main screen (R.id.tagview): shown in green while the tag is
 * connected, hidden while it is not.
 */
public class TagView {

    private LinearLayout view;

    public TagView(LinearLayout view, Context context) {
        this.view = view;
    }

    public void setOn(Context context) {
        view.setBackgroundColor(context.getResources().getColor(R.color.green_billing));
        view.setVisibility(View.VISIBLE);
    }

    public void setOff(Context context) {
        view.setVisibility(View.GONE);
    }

    public LinearLayout getView() {
        return view;
    }
}
