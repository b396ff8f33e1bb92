/*
 * Stand-in for the Facebook service that GluFBConnect talks to, which is not available here. It
 * uses no network: it keeps whether someone is signed in; login signs in, logout signs out, and a
 * request, feed or invite succeeds only while someone is signed in.
 */
package stubs;

public class FacebookService {

    private boolean m_signedIn = false;

    public boolean login() {
        m_signedIn = true;
        return true;
    }

    public boolean logout() {
        m_signedIn = false;
        return true;
    }

    public boolean request(String param) {
        return m_signedIn;
    }

    public boolean sendFeed(String param) {
        return m_signedIn;
    }

    public boolean sendInvite(String param) {
        return m_signedIn;
    }
}
