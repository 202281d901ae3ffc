// Stand-in for the platform's session listener: told the id of each session that times out.
package kd.bos.session;

public interface SessionListener {

	void destroy(String sessionId);
}
