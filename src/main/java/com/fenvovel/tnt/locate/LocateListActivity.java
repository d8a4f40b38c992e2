/*
 * Lists the members that LocateManager loads from persistence, and locates one when its row is
 * tapped or its context-menu item is chosen. Both paths store selectedIndex and then call
 * doLocate. doLocate shows a cancellable progress dialog and sends the request through
 * LocateNetworkHandler, with this activity as the listener. The later result or showMsg callback
 * dismisses the dialog. result opens LocateDetailActivity with the member name, address, last
 * contact and serialized node as extras. The adapter reloads the list from LocateManager on every
 * notifyDataSetChanged, which onResume triggers.
 */
package com.fenvovel.tnt.locate;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.fenvovel.tnt.R;
import com.fenvovel.tnt.datatypes.TxNode;
import com.fenvovel.tnt.framework.TntListActivity;
import com.fenvovel.tnt.help.HelpManager;
import com.fenvovel.tnt.tntserverproxy.RequestManager;
import com.fenvovel.tnt.util.Util;

import java.util.Vector;

public class LocateListActivity extends TntListActivity implements LocateNetworkHandler.LocateListener
{
	private static final byte MENU_LOCATE = 1;
	
	private LocateAdapter mAdapter;
	
	/**
	 * -1 means no row is chosen; doLocate ignores any index outside 0..getCount()-1.
	 */
	private int selectedIndex = -1;
	LocateNetworkHandler networkHandler;
	/**
	 * Kept so the asynchronous callbacks, which only receive the server node or message, can still
	 * label their output with the member's name.
	 */
	LocateMember selectedMember;
	
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		FlurryAgent.logEvent("VISIT_LOCATE");
		
		setTitle(R.string.TITLE_LOCATE);
		setContentView(R.layout.alertlist);

		mAdapter = new LocateAdapter();
		setListAdapter(mAdapter);
		getListView().setOnItemClickListener(mMemberClickedHandler);
		registerForContextMenu(getListView());
		
		networkHandler = new LocateNetworkHandler(this);
	}
    
    public void onResume()
	{
		super.onResume();
		
		// Because the adapter overrides notifyDataSetChanged, this rereads the stored group on
		// every return to the screen.
		mAdapter.notifyDataSetChanged();
	}

	public int getHelpId()
	{
		return HelpManager.INDEX_LOCATE;
	}
    
    private AdapterView.OnItemClickListener mMemberClickedHandler = new AdapterView.OnItemClickListener()
	{
		public void onItemClick(AdapterView parent, View view, int position, long id)
		{
			selectedIndex = position;
			doLocate();
		}
	};
	
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		
    	// The long-pressed position is recorded here, so a later MENU_LOCATE choice in
    	// onContextItemSelected locates that same row.
    	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;	
    	selectedIndex = info.position;
    	
		menu.setHeaderTitle(((LocateMember)mAdapter.getItem(info.position)).getMemberName());
		menu.add(0, MENU_LOCATE, 0, getString(R.string.TITLE_LOCATE));
	}
    
    public boolean onContextItemSelected(MenuItem item)
    {
    	boolean ret = false;
    	switch (item.getItemId())
    	{
    		case MENU_LOCATE:
    			ret = true;
    			doLocate();
    			break;
    		default:
    			ret = super.onOptionsItemSelected(item);
    	}
    	return ret;
    }
    
    private void doLocate()
	{
		// The index is checked against the current count because the list may have been reloaded
		// since the row was chosen.
		if(selectedIndex >= 0 && selectedIndex < mAdapter.getCount()){
			selectedMember = (LocateMember) mAdapter.getItem(selectedIndex);
			// The dialog's cancel button cancels the blocking request in RequestManager; the
			// listener is not told.
			showProgress(null, Util.getString(R.string.MSG_LOCATING), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog,	int which)
				{
					RequestManager.getInstance().cancelBlockRequest();
				}
			});
			networkHandler.request(selectedMember);
		}
	}
	
	public void result(TxNode result)
	{
		dismissDialog();
		
		Intent it = new Intent(this, LocateDetailActivity.class);
		Bundle b = new Bundle();
		b.putString(LocateManager.KEY_MEMBER_NAME, selectedMember.getMemberName());
		b.putString(LocateManager.KEY_ADDRESS, Util.composeAddressString(Util.ADDRESS_FROM_LOCATE, result));
		// Message 0 of the location node is treated as the last-contact text; the address comes
		// from the same node via Util.composeAddressString.
		b.putString(LocateManager.KEY_LAST_CONTACT, result.msgAt(0));
		b.putByteArray(LocateManager.KEY_LOCATE_RESULT, Util.txNode2ByteArray(result));
		it.putExtras(b);
		startActivity(it);
	}
  
	public void showMsg(String msg)
	{
		dismissDialog();
		
		// The alert title is the member's name, and msg is either the server's alert text or the
		// network-error string.
		Util.showAlert(selectedMember.getMemberName(), msg, null);
	}
    
    /**
     * Backs the list with the member Vector from LocateManager and shows each name in a
     * single-line row.
     */
    private class LocateAdapter extends BaseAdapter
	{		
		private Vector<LocateMember> memberList;
    	
    	private LocateAdapter()
    	{
    		update();
    	}
    	
    	/**
    	 * This replaces the whole Vector with a fresh copy built from persisted data, instead of
    	 * updating it in place.
    	 */
    	private void update()
    	{
    		memberList = LocateManager.getInstance().getLocateList();
    	}
    	
    	private boolean isMemberListEmpty()
		{
			return memberList == null || memberList.size() == 0;    		
		}
    	
    	/**
    	 * Refreshing the data before notifying makes every UI refresh also reload from storage.
    	 */
    	public void notifyDataSetChanged()
    	{    		
    		update();
    		super.notifyDataSetChanged();
    	}
    	
		public int getCount()
		{
			// A null or empty list both give zero rows, so getView and getItem are not asked for
			// positions.
			return !isMemberListEmpty() ? memberList.size() : 0;
		}

		public Object getItem(int pos)
		{
			return !isMemberListEmpty() ? memberList.get(pos) : null;
		}

		public long getItemId(int pos)
		{
			return pos;
		}

		public View getView(int pos, View reuseView, ViewGroup parent)
		{
			View itemView = reuseView;
			if(itemView == null){
				// A new row is inflated only when the list has no recycled view to reuse;
				// otherwise only the text changes.
				itemView = getLayoutInflater().inflate(R.layout.singlelineitem, parent, false);
			}
			
			TextView tv = (TextView)itemView.findViewById(R.id.singleitemsubject);
			tv.setText(memberList.get(pos).getMemberName());
			
			return itemView;
		}
    }
}
