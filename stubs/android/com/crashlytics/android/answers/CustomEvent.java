// Stand-in for Fabric, Crashlytics and Answers, which no registry serves: only the members the app calls. Answers logs each event.
package com.crashlytics.android.answers;

public class CustomEvent extends AnswersEvent<CustomEvent> {
    private final String eventName;

    public CustomEvent(String eventName) {
        this.eventName = eventName;
    }

    @Override
    public String toString() {
        return eventName + " " + attributes;
    }
}
