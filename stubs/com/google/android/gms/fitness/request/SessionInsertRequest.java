// Stand-in for Google Fit SessionInsertRequest: the session to insert.
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.Session;

public final class SessionInsertRequest {
    private final Session session;

    private SessionInsertRequest(Session session) {
        this.session = session;
    }

    public static final class Builder {
        private Session session;

        public Builder setSession(Session session) {
            this.session = session;
            return this;
        }

        /**
         * This accepts a null session; Google Fit's builder throws IllegalStateException instead.
         */
        public SessionInsertRequest build() {
            return new SessionInsertRequest(session);
        }
    }
}
