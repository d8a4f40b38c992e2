/*
 * Keeps the data trackers as one persisted TxNode behind a single shared instance.
 * receiveDataTrackers orders the children by name and saves the node; getDataTrackersList loads it
 * and wraps each child as a DataTracker.
 */
package com.fenvovel.tnt.datatracker;

import com.fenvovel.tnt.datatypes.TxNode;
import com.fenvovel.tnt.framework.Persistence;

import java.util.Vector;

public class DataTrackerManager extends Persistence {

	public static final String EXTRA_DATA_TRACKER = "@";

	public static DataTrackerManager getInstance() {
		return manager;
	}

	private DataTrackerManager() {
	}

	public void receiveDataTrackers(TxNode dataTrackersNode) {
		if (dataTrackersNode != null) {
			// In-place sort: for each slot j, any later child whose lowercased name compares lower
			// is swapped into j, so after pass j the slot holds the smallest remaining name; "b"
			// then "A" ends as "A", "b". A null node saves nothing.
			for (int j = 0; j < dataTrackersNode.childrenSize(); j++) {
				for (int i = j + 1; i < dataTrackersNode.childrenSize(); i++) {
					TxNode node = dataTrackersNode.childAt(i);
					TxNode node2 = dataTrackersNode.childAt(j);
					if (new DataTracker(node).getDataTrackerName().toLowerCase().compareTo(
							new DataTracker(node2).getDataTrackerName().toLowerCase()) < 0) {
						dataTrackersNode.setChildAt(node, j);
						dataTrackersNode.setChildAt(node2, i);
					}
				}
			}
			save(dataTrackersNode);
		}
	}

	public Vector<DataTracker> getDataTrackersList() {
		final Vector<DataTracker> dataTrackersList = new Vector<DataTracker>();

		final TxNode dataTrackersNode = load();
		for (int i = 0; i < dataTrackersNode.childrenSize(); i++) {
			DataTracker dt = new DataTracker(dataTrackersNode.childAt(i));
			if (dt != null) {
				dataTrackersList.addElement(dt);
			}
		}
		return dataTrackersList;
	}

	private static final DataTrackerManager manager = new DataTrackerManager();

}
