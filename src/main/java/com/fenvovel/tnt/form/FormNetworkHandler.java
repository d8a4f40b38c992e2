/*
 * Routes server replies for form fields by the tag in value 0 of the reply's first child; any
 * further children are ignored. Failures go to the listener given at construction.
 */
package com.fenvovel.tnt.form;

import com.fenvovel.tnt.R;
import com.fenvovel.tnt.datatypes.TxNode;
import com.fenvovel.tnt.serverproxy.NetworkHandler;
import com.fenvovel.tnt.util.Util;

class FormNetworkHandler extends NetworkHandler{
	public interface FormNetworkListener {
		public void showNetworkError(String msg);
	}
	
	FormNetworkListener listener;
	
	public FormNetworkHandler(FormNetworkListener listener) {
		this.listener = listener;
	}
	
	@Override
	public void success(TxNode command) {
		
		// A null or empty reply is still passed to SearchableManager, as a null response.
		if (command == null || command.childrenSize() <= 0) {
			SearchableManager.getInstance().response(null);
			return;
		}

		TxNode commandNode = command.childAt(0);
		// Tags 1 and 17 go to search and 103 goes to GPS capture; any other tag is dropped.
		switch ((int) commandNode.valueAt(0)) {
		case 1:
		case 17:
			SearchableManager.getInstance().response(commandNode);
			break;

		case 103:
			GpsCaptureManager.getInstance().response(commandNode);
			break;

		default:

			break;
		}
	}

	@Override
	public void failed(int errorcode) {
		// The error code is ignored; the listener always receives the same generic network
		// message.
		listener.showNetworkError(Util.getString(R.string.MSG_NETWORK_ERROR));
	}

}
