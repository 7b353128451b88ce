/*
 * Holds a list of IssueChangeListeners and calls each one with the changed issue, in registration
 * order.
 */
package issuetexts;

import java.util.ArrayList;
import java.util.List;

import model.Issue;

/**
 * Keeps listeners that want to hear when an issue's texts change.
 */
public class ListenerHost {

    public interface IssueChangeListener {
        void onIssueChanged(Issue issue);
    }

    private final List<IssueChangeListener> listeners = new ArrayList<IssueChangeListener>();

    public void registerListener(IssueChangeListener listener) {
        // Registering the same listener twice keeps one entry, so it is called once.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unregisterListener(IssueChangeListener listener) {
        listeners.remove(listener);
    }

    public void notifyListeners(Issue issue) {
        // Iterates over a copy, so a listener may unregister itself during its callback.
        for (IssueChangeListener listener : new ArrayList<IssueChangeListener>(listeners)) {
            listener.onIssueChanged(issue);
        }
    }
}
