package com.dralator.fikrfree;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import server.WebServerStub;

@RunWith(RobolectricTestRunner.class)
public class CloudTest {

	@Before
	public void startServer() throws Exception {
		WebServerStub.start(443);
		WebServerStub.points.clear();
		WebServerStub.guards.clear();
		WebServerStub.users.clear();
	}

	@Test
	public void menuSyncPostsUnsyncedPointsAndGuardsAndMarksThemSynced() throws Exception {
		MainActivity main = App.registeredMain();
		App.exec("INSERT INTO LOCATION_POINTS (TIMESTAMP,LATITUDE,LONGITUDE,GPS,SYNC,PANICLOCATION) VALUES (100,12.5,77.25,'true','false',2)");
		App.exec("INSERT INTO GUARDS (NAME,NUMBER,SYNC) VALUES ('Asha','9876543210','false')");

		assertTrue(shadowOf(main).clickMenuItem(R.id.action_sync));

		App.await("true", "SELECT SYNC FROM LOCATION_POINTS");
		App.await("true", "SELECT SYNC FROM GUARDS");
		String device = WebServerStub.points.keySet().iterator().next();
		assertEquals(77.25, WebServerStub.points.get(device).get(1).getDouble("long"), 0);
		assertEquals("Asha", WebServerStub.guards.get(device).get("9876543210"));
	}
}
