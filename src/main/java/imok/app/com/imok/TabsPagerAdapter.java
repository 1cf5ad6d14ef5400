package imok.app.com.imok;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * The main screen's pages, in the order of the tab titles MainScreen sets. messageId goes to the
 * messages page (0 when no message is to be opened).
 */
public class TabsPagerAdapter extends FragmentPagerAdapter {

	private static final int PAGES = 6;
	private int messageId;

	public TabsPagerAdapter(FragmentManager fm, int messageId) {
		super(fm);
		this.messageId = messageId;
	}

	@Override
	public Fragment getItem(int index) {
		switch (index) {
		case 0:
			MensagensFragment mensagens = new MensagensFragment();
			Bundle args = new Bundle();
			args.putInt("messageId", messageId);
			mensagens.setArguments(args);
			return mensagens;
		case 1:
			return new AnjosFragment();
		case 2:
			return new AlertasFragment();
		case 3:
			return new UsefulPhones();
		case 4:
			return new SafeplacesFragment();
		case 5:
			return new PreferencesFragment();
		}
		return null;
	}

	/**
	 * The messages page of a message to open gets an id of its own, so an adapter made for a new
	 * message (MainScreen.onNewIntent) makes a new page rather than reusing the one the fragment
	 * manager keeps.
	 */
	@Override
	public long getItemId(int position) {
		if (position == 0 && messageId > 0)
			return PAGES + messageId;
		return position;
	}

	@Override
	public int getCount() {
		return PAGES;
	}
}
