/*
 * Checks that a ContactInfo written to a Parcel and read back keeps every public instance field.
 * Each field gets a distinct value by reflection, and the copy is compared field by field.
 */
package com.evrerel.ercs.contact;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContactInfoParcelTest {

	@Test
	public void everyFieldSurvivesParcel() throws Exception {
		ContactInfo info = new ContactInfo();
		int n = 0;
		for (Field f : ContactInfo.class.getFields()) {
			if (Modifier.isStatic(f.getModifiers())) {
				continue;
			}
			n++;
			// int fields get 101, 102 and so on, and every other field gets "v1", "v2" and so on,
			// so each field must be an int or accept a String.
			f.set(info, f.getType() == int.class ? (Object) (100 + n) : (Object) ("v" + n));
		}
		// The count of 20 makes an added field fail here until this number is updated.
		assertEquals(20, n);

		Parcel parcel = Parcel.obtain();
		parcel.writeParcelable(info, 0);
		parcel.setDataPosition(0);
		ContactInfo copy = parcel.readParcelable(ContactInfo.class.getClassLoader());
		parcel.recycle();

		for (Field f : ContactInfo.class.getFields()) {
			if (!Modifier.isStatic(f.getModifiers())) {
				assertEquals(f.getName(), f.get(info), f.get(copy));
			}
		}
	}
}
