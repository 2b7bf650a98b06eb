// Stand-in for Fabric, Crashlytics and Answers, which no registry serves: only the members the app calls. Answers logs each event.
package com.crashlytics.android.answers;

public class SearchEvent extends AnswersEvent<SearchEvent> {
    public SearchEvent putQuery(String query) {
        attributes.put("query", query);
        return this;
    }
}
