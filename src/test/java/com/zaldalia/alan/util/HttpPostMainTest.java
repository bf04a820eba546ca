/*
 * Runs HttpPostTest.main against a local TokenServer by passing the online activation URL in the
 * httppost.url system property, then collects the reply from the log lines that start with
 * sys-----.
 */
package com.zaldalia.alan.util;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.stream.Collectors;

import tokenserver.TokenServer;

/** HttpPostTest.main posts the sample activation to the address the property names. */
@RunWith(RobolectricTestRunner.class)
public class HttpPostMainTest {

	@Test
	public void postsSampleActivationAndLogsReply() throws Exception {
		TokenServer server = TokenServer.start(0);
		try {
			System.setProperty("httppost.url", server.baseUrl() + "online/onlineActive.do");
			HttpPostTest.main(new String[0]);
		} finally {
			// Cleared and stopped even when main throws, so later tests see neither the property
			// nor the server.
			System.clearProperty("httppost.url");
			server.stop();
		}
		String reply = ShadowLog.getLogs().stream().map(l -> l.msg).filter(m -> m.startsWith("sys-----"))
				.collect(Collectors.joining());
		assertTrue(reply, reply.contains("<TokenProtocol>") && reply.contains("<ResponseCode>0</ResponseCode>"));
		assertTrue(reply, reply.matches(".*<TokenSN>\\d{10}</TokenSN>.*") && reply.matches(".*<TokenSeed>[0-9A-F]+</TokenSeed>.*"));
	}
}
