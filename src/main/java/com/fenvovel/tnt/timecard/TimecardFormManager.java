/*
 * Builds the clock-action forms for team members from a stored form tree, matched to member IDs.
 * The stored node has one child per action. Each lists forms whose first message is a
 * comma-separated trigger string of member-ID/value pairs and whose first child is the form
 * itself. getSelfFormNode and getSelectedMemeberFormNode pick the forms whose trigger names a
 * member, tag them with that member's value and finish with adjustFormNode. getFormContentNode and
 * addFormContentToNode build per-form member lists and attach matching form fields to them.
 */
package com.fenvovel.tnt.timecard;

import com.fenvovel.tnt.datatypes.TxNode;
import com.fenvovel.tnt.framework.Persistence;
import com.fenvovel.tnt.tntserverproxy.Proxy;

import java.util.Vector;

public class TimecardFormManager extends Persistence {
	private static TimecardFormManager instance = new TimecardFormManager();
	public static final byte CLOCKIN = 0;
	public static final byte CLOCKOUT = 1;
	public static final byte START_BREAK = 2;
	public static final byte END_BREAK = 3;

	public static TimecardFormManager getInstance() {
		return instance;
	}

	private TimecardFormManager() {

	}

	/**
	 * Puts the device's own track ID from Proxy in a one-element member list, so only forms whose
	 * trigger names this device are returned.
	 */
	public TxNode getSelfFormNode(int status) {
		Vector<Long> v = new Vector<Long>();
		v.add(new Long(Proxy.getInstance().getTrackID()));
		return getInstance().getSelectedMemeberFormNode(v, status);
	}

	/**
	 * Loops over members on the outside and forms on the inside; in each form only the first
	 * trigger pair naming the member counts. The first form added is deep-copied by writing it to
	 * bytes and reading it back, so selfForm can be tagged apart from the node kept in formNode.
	 * One match leaves only the copy, several get a shared submit node, and none gives an empty
	 * node.
	 */
	public TxNode getSelectedMemeberFormNode(Vector<Long> v, int status) {
		TxNode allForms = getAllFormNode(status);
		if (allForms == null) {
			return new TxNode();
		}
		TxNode formNode = new TxNode();
		TxNode selfForm = new TxNode();
		boolean first = true;
		int k = 0;
		int m = 0;
		for (int i = 0; i < v.size(); i++) { // allowed user
			long memberID = v.elementAt(i).longValue();
			for (int j = 0; j < allForms.childrenSize(); j++) {// all forms of
																// the current
																// status
				TxNode tempForm = allForms.childAt(j);
				// The trigger vector alternates a member ID at an even index with that member's
				// value at the next odd index, hence the step of 2 and the k + 1 reads.
				Vector<Long> trigger = parseDeviceTriggerStr(tempForm.msgAt(0));
				for (k = 0; k < trigger.size(); k += 2) {
					if (memberID == trigger.elementAt(k).longValue()) {
						// Forms are compared by their second message, ignoring case, so a form
						// reached again through another member is added once and keeps the first
						// member's value.
						if (hasTheForm(formNode, tempForm.childAt(0))) {// skip
																		// duplicate
							break;
						}
						formNode.addChild(tempForm.childAt(0));
						if (first) {
							try {
								byte[] bytes = TxNode.toByteArray(tempForm
										.childAt(0));
								byte[] dstBytes = new byte[bytes.length];
								System.arraycopy(bytes, 0, dstBytes, 0,
										bytes.length);
								selfForm = TxNode.fromByteArray(dstBytes, 0);
								// A first child whose first value is 88 marks a radio form. Each
								// option gets the member's value, and the copy gets an 86 marker
								// plus the value once per option. Other forms get one 87 marker
								// plus the value.
								if (selfForm.childrenSize() > 0
										&& selfForm.childAt(0).valueAt(0) == 88) {
									for (m = 0; m < tempForm.childAt(0)
											.childrenSize(); m++) {
										selfForm.childAt(m).addValue(
												trigger.elementAt(k + 1)
														.longValue());
										selfForm.addValue(86);
										selfForm.addValue(trigger.elementAt(
												k + 1).longValue());
									}
								} else {
									selfForm.addValue(87);
									selfForm.addValue(trigger.elementAt(k + 1)
											.longValue());
								}
								first = false;
							} catch (Exception e) {

							}
						}// end if(first)

						// Tags the node kept in formNode as well, but here both branches append 88
						// and the value.
						if (tempForm.childAt(0).childrenSize() > 0
								&& tempForm.childAt(0).childAt(0).valueAt(0) == 88) {// radio
							for (m = 0; m < tempForm.childAt(0).childrenSize(); m++) {
								tempForm.childAt(0).childAt(m)
										.addValue(trigger.elementAt(k + 1)
												.longValue());
							}
							// add radio value
							tempForm.childAt(0).addValue(88);
							tempForm.childAt(0).addValue(
									trigger.elementAt(k + 1).longValue());
						} else {
							// other form value
							tempForm.childAt(0).addValue(88);
							tempForm.childAt(0).addValue(
									trigger.elementAt(k + 1).longValue());
						}

						break;// member found in this form, go to next form
					}
				}
			}
		}
		// add submit
		TxNode submitNode = new TxNode();
		submitNode.addValue(89);
		submitNode.addMsg("Submit");
		// With a single form, the submit node goes inside the copy only when the copy's own first
		// value is 86.
		if (formNode.childrenSize() == 1) {// only one form
			formNode = new TxNode();
			formNode.addChild(selfForm);
			if (selfForm.valueAt(0) == 86) {
				selfForm.addChild(submitNode);
			}
		} else if (formNode.childrenSize() > 1) {
			formNode.addChild(submitNode);
		}
		return adjustFormNode(formNode);
	}

	/**
	 * Splits on commas and parses each piece as a long: "5,2,7,3" gives [5, 2, 7, 3], and a
	 * trailing comma as in "5,2," adds nothing. Null, blank or comma-free input, such as a lone
	 * "5", gives an empty vector. An empty or non-numeric piece makes Long.parseLong throw
	 * NumberFormatException.
	 */
	public static Vector<Long> parseDeviceTriggerStr(String triggerStr) {
		Vector<Long> v = new Vector<Long>();
		if (triggerStr == null || triggerStr.trim().length() <= 0
				|| triggerStr.indexOf(",") == -1)
			return v;
		int i = 0;
		int j = triggerStr.indexOf(",");
		while (j < triggerStr.length() && j != -1) {
			String tempS = triggerStr.substring(i, j);
			v.addElement(new Long(Long.parseLong(tempS)));

			i = j + 1;
			j = triggerStr.indexOf(",", j + 1);
		}
		if (i < triggerStr.length()) {
			v.addElement(new Long(Long.parseLong(triggerStr.substring(i))));
		}
		return v;
	}

	/**
	 * Children are stored in the order clock-in, start break, clock-out, end break, so START_BREAK
	 * (2) reads child 1 and CLOCKOUT (1) reads child 2. Returns null when nothing is stored or no
	 * case matches.
	 */
	private TxNode getAllFormNode(int status) {
		TxNode tempNode = load();
		if (tempNode.childrenSize() > 0) {

			switch (status) {
			case CLOCKIN:
				return tempNode.childAt(0);

			case START_BREAK:
				return tempNode.childAt(1);

			case CLOCKOUT:
				return tempNode.childAt(2);

			case END_BREAK:
				return tempNode.childAt(3);

			}
		}
		return null;
	}

	private boolean hasTheForm(TxNode forms, TxNode form) {
		boolean found = false;
		for (int i = 0; i < forms.childrenSize(); i++) {
			if (forms.childAt(i).msgAt(1).toLowerCase().equals(
					form.msgAt(1).toLowerCase())) {
				found = true;
				break;
			}
		}
		return found;
	}

	/**
	 * Rebuilds each child, copying its messages and children as they are and rotating its values
	 * left by one, so [a, 88, 7] becomes [88, 7, a]. Null children are dropped.
	 */
	public static TxNode adjustFormNode(TxNode t) {
		TxNode n = new TxNode();
		for (int i = 0; i < t.childrenSize(); i++) {
			TxNode child = t.childAt(i);
			if (child != null) {
				TxNode copy = new TxNode();
				for (int j = 0; j < child.msgsSize(); j++) {
					copy.addMsg(child.msgAt(j));
				}
				for (int j = 0; j < child.childrenSize(); j++) {
					copy.addChild(child.childAt(j));
				}
				for (int j = 1; j < child.getValuesCount(); j++) {
					copy.addValue(child.valueAt(j));
				}
				if (child.getValuesCount() > 0)
					copy.addValue(child.valueAt(0));
				n.addChild(copy);
			}
		}
		return n;
	}

	/**
	 * Returns one node per form that names any given member, holding an empty child plus the
	 * messages "TeamTimeCardList" and a "member,value," list. For members [5, 9] and the trigger
	 * "5,2,7,3" that list is "5,2,". A last node, without the empty child, lists members found in
	 * no form with the value -1, as in "9,-1,".
	 */
	public TxNode getFormContentNode(Vector<Long> v, int status) {
		TxNode allForms = getAllFormNode(status);

		if (allForms == null) {
			return new TxNode();
		}

		TxNode retNode = new TxNode();
		for (int i = 0; i < allForms.childrenSize(); i++) {// for every forms
			TxNode tempForm = allForms.childAt(i);
			TxNode tempNode = new TxNode();

			StringBuffer sb = new StringBuffer();

			Vector<Long> trigger = parseDeviceTriggerStr(tempForm.msgAt(0));
			for (int j = 0; j < v.size(); j++) {// for every allowed member
				long memberID = v.elementAt(j).longValue();
				for (int k = 0; k < trigger.size(); k += 2) {// for every
																// trigger on
																// form
					if (memberID == trigger.elementAt(k).longValue()) {// get the
																		// status
																		// of
																		// all
																		// allowed
																		// member
						sb.append(trigger.elementAt(k).longValue() + ",");
						sb.append(trigger.elementAt(k + 1).longValue() + ",");
						break;
					}
				}
			}

			if (sb.length() != 0) {
				tempNode.addChild(new TxNode());
				tempNode.addMsg("TeamTimeCardList");
				tempNode.addMsg(sb.toString());
				retNode.addChild(tempNode);
			}
		}
		TxNode tempNode = new TxNode();
		StringBuffer sb = new StringBuffer();
		for (int j = 0; j < v.size(); j++) {// for every allowed member
			long memberID = v.elementAt(j).longValue();
			boolean hasForm = false;
			for (int i = 0; i < allForms.childrenSize(); i++) {// for every
																// forms
				TxNode tempForm = allForms.childAt(i);

				Vector<Long> trigger = parseDeviceTriggerStr(tempForm.msgAt(0));

				for (int k = 0; k < trigger.size(); k += 2) {// for every
																// trigger on
																// form
					if (memberID == trigger.elementAt(k).longValue()) {
						hasForm = true;
						break;
					}
				}
				if (hasForm)
					break;

			}
			if (!hasForm) {
				sb.append(memberID + ",");
				sb.append("-1,");
			}
		}

		if (sb.length() != 0) {
			tempNode.addMsg("TeamTimeCardList");
			tempNode.addMsg(sb.toString());
			retNode.addChild(tempNode);
		}

		return retNode;
	}

	/**
	 * For each content node, matches the values at odd positions of its member list against each
	 * self-form child's first value. The first match attaches all of that child's children;
	 * content nodes with no match stay unchanged.
	 */
	public void addFormContentToNode(TxNode formContent, TxNode selfFormNode) {
		for (int j = 0; j < formContent.childrenSize(); j++) {
			TxNode fcntchild = formContent.childAt(j);
			for (int i = 0; i < selfFormNode.childrenSize(); i++) {
				TxNode sfchild = selfFormNode.childAt(i);
				boolean find = false;
				Vector<Long> trigger = parseDeviceTriggerStr(fcntchild
						.msgAt(1));
				for (int k = 1; k < trigger.size(); k += 2) {

					if (trigger.elementAt(k).longValue() == sfchild.valueAt(0)) {
						find = true;
						int csize = sfchild.childrenSize();
						for (int l = 0; l < csize; l++) {
							fcntchild.addChild(sfchild.childAt(l));
						}
						break;
					}
				}
				if (find) {
					break;
				}

			}
		}
	}
}
