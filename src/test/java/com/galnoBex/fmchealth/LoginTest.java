package com.galnoBex.fmchealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;

public class LoginTest extends AppTestSupport {

	@Test
	public void launcherShowsLoginFormAndAsksForTheId() {
		fhp001 login = start(fhp001.class, new Intent());
		assertNotNull(login.findViewById(R.id.fhp001_editText2));
		assertEquals("1.0", ((TextView) login.findViewById(R.id.fhp001_appVersion)).getText().toString());
		click(login, R.id.fhp001_button1);
		assertEquals(login.getString(R.string.plzenterid), latestAlert());
	}
}
