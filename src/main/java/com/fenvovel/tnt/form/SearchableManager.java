package com.fenvovel.tnt.form;

import com.fenvovel.tnt.R;
import com.fenvovel.tnt.datatypes.TxNode;
import com.fenvovel.tnt.serverproxy.NetworkHandler;
import com.fenvovel.tnt.telenavtrack.FenvoVelTrack;
import com.fenvovel.tnt.tntserverproxy.RequestManager;
import com.fenvovel.tnt.util.Util;

/**
 * manages the searchable field requests
 * 
 * 
 */
class SearchableManager {
	/** searchable item ids, read from value 4 of the field node */
	private static final byte SEARCHABLE_ID_JOB_NAME = 1;
	private static final byte SEARCHABLE_ID_CUSTOMER_NAME = 2;
	private static final byte SEARCHABLE_ID_PHONE_NUMBER = 3;
	private static final byte SEARCHABLE_ID_ADMINISTRATOR_NAME = 4;
	private static final byte SEARCHABLE_ID_DEVICE_LABEL = 5;
		
	private static SearchableManager instance;
	private Listener listener;
	
	/**
	 * receives the search result
	 *
	 */
	public interface Listener{
		void notifyResult(TxNode result);
	}

	/**
	 * get manager instance
	 * @return  manager instance
	 */
	public static SearchableManager getInstance() {
		if (instance == null) {
			instance = new SearchableManager();
		}
		return instance;
	}

	/**
	 * start the searchable manager to handle query
	 * @param hd
	 * @param prefix
	 * @param exactMatch
	 * @param searchId
	 * @param listener
	 */
	public void start(NetworkHandler hd, String prefix, String exactMatch, long searchId , Listener listener) {
		// Replaces any earlier listener, so a response goes to the most recent caller; response
		// requires start to have run first.
		this.listener = listener;
		FenvoVelTrack.getInstance().sendData(
				createRequestNode(prefix, exactMatch, searchId), hd);
	}

	/**
	 * create request node with query and search id
	 * @param prefix
	 * @param exactMatch
	 * @param searchId
	 * @return  request node
	 */
	private TxNode createRequestNode(String prefix, String exactMatch, long searchId) {
		TxNode request = new TxNode();
		// Request layout: 17, search id, then the prefix and exact-match messages.
		request.addValue(17L);
		request.addValue(searchId);
		request.addMsg(prefix);
		request.addMsg(exactMatch);
		return request;
	}

	/**
	 * process the server response node by notifying listener
	 * @param node
	 */
	public void response(TxNode node) {
		listener.notifyResult(node);
	}

	/**
	 * return result for the response node
	 * @param node
	 * @return  result for the query
	 */
	public String[] getResult(TxNode node) {
		int size = node.childrenSize();
		String[] choiceGroup = new String[size];
		for (int i = 0; i < size; i++) {
			// Takes message 0 of each child; a node without children gives an empty array.
			choiceGroup[i] = node.childAt(i).msgAt(0);
		}

		return choiceGroup;
	}

	/**
	 * check network request error by the response node
	 * @param node
	 * @return  network error message, null if no error.
	 */
	public String checkError(TxNode node) {
		String errorMsg = null;

		if (node != null) {
			// A node with children is a result and gives null. A childless node is an error whose
			// messages are joined without separators, giving "" if it has none.
			if (node.childrenSize() == 0) {
				int msgSize = node.msgsSize();
				StringBuffer sb = new StringBuffer();
				for (int i = 0; i < msgSize; i++)
					sb.append(node.msgAt(i));
				errorMsg = sb.toString();
			}
		} else {
			errorMsg = Util.getString(R.string.MSG_SEARCH_NO_MATCHES);
		}

		return errorMsg;
	}

	/**
	 * cancel the searchable manager operation. will cancel the started blocked request.
	 */
	public void cancel() {
		RequestManager.getInstance().cancelBlockRequest();
	}
	
	public String getTip(Field field) {
		// The definition needs at least 5 values; ids not listed get the customized-item tip.
		switch ((int) field.getNode().valueAt(4)) {
			case SEARCHABLE_ID_JOB_NAME:
				return Util.getString(R.string.MSG_TIP_SEARCHABLE_JOB_NAME);
			case SEARCHABLE_ID_CUSTOMER_NAME:
				return Util.getString(R.string.MSG_TIP_SEARCHABLE_CUSTOMER_NAME);
			case SEARCHABLE_ID_PHONE_NUMBER:
				return Util.getString(R.string.MSG_TIP_SEARCHABLE_PHONE_NUMBER);
			case SEARCHABLE_ID_ADMINISTRATOR_NAME:
				return Util.getString(R.string.MSG_TIP_SEARCHABLE_ADMINISTRATOR_NAME);
			case SEARCHABLE_ID_DEVICE_LABEL:
				return Util.getString(R.string.MSG_TIP_SEARCHABLE_DEVICE_LABEL);
			default:
				return Util.getString(R.string.MSG_TIP_SEARCHABLE_CUSTOMIZED_ITEM);
		}
	}
}
