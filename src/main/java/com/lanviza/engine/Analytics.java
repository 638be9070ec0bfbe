package com.lanviza.engine;

import com.lanviza.queue.EventQueue;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class Analytics {

	private EventQueue eventQueue;

	private final HashSet<String> unsentMethods = new HashSet<String>();
	private final HashSet<String> sentMethods = new HashSet<String>();

	private void send(String methodName) {

		// Each method name is sent at most once per instance; repeated calls after the first add
		// no further event.
		if (sentMethods.contains(methodName)) 
			return;
	
		eventQueue.addMetaEvent(27, "method", methodName);
	
		sentMethods.add(methodName);
	}

	Set<String> getSentMethods() {
		return Collections.unmodifiableSet(sentMethods);
	}

	Set<String> getUnsentMethods() {
		return Collections.unmodifiableSet(unsentMethods);
	}


	public void setEventQueue(EventQueue eventQueue) {
		// Names tracked before a queue existed are flushed here once, then the buffer is emptied
		// so they are not replayed on a later call.
		synchronized (unsentMethods) {
			this.eventQueue = eventQueue;

			if (unsentMethods.size() > 0) {
				for (String m : unsentMethods)
					send(m);

				unsentMethods.clear();
			}
		}
	}

	void trackMethod(String methodName) {
		// Until a queue is set, names are buffered instead of sent; the queue, the buffer and the
		// sent set are guarded by the same lock.
		synchronized (unsentMethods) {
			if (eventQueue == null) {
				unsentMethods.add(methodName);
			} else {
				send(methodName);
			}
		}
	}
}
