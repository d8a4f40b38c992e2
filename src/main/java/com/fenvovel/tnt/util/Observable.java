package com.fenvovel.tnt.util;

import java.util.ArrayList;

/**
 * Subject for util.Observer, as java.util.Observable but with a public setChanged. Observers are
 * notified on the notifying thread, from a snapshot taken under the lock.
 */
public class Observable {

	private final ArrayList<Observer> observers = new ArrayList<Observer>();
	private boolean changed;

	public Observable() {
	}

	public synchronized void addObserver(Observer o) {
		if (o != null && !observers.contains(o)) {
			observers.add(o);
		}
	}

	public synchronized void deleteObserver(Observer o) {
		observers.remove(o);
	}

	public synchronized void setChanged() {
		changed = true;
	}

	public void notifyObservers() {
		notifyObservers(null);
	}

	/**
	 * Calls update(this, arg) on each observer if changed, and clears the flag.
	 */
	public void notifyObservers(Object arg) {
		Observer[] snapshot;
		synchronized (this) {
			if (!changed) {
				return;
			}
			changed = false;
			snapshot = observers.toArray(new Observer[observers.size()]);
		}
		for (Observer o : snapshot) {
			o.update(this, arg);
		}
	}
}
