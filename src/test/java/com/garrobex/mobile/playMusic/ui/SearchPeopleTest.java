/*
 * Covers searching for people by name and following them from the results, with the PlayApi stub
 * as the server. search types a name, presses the search button and settles, so each call leaves a
 * fresh result list. The first test reaches the search screen from FindFriendsActivity and checks
 * matching, the follow button and an empty result. The second shows that a follow the server
 * refuses is undone on the row.
 */
package com.garrobex.mobile.playMusic.ui;

import static com.garrobex.mobile.playMusic.ui.PeopleSteps.row;
import static com.garrobex.mobile.playMusic.ui.PeopleSteps.shownText;
import static com.garrobex.mobile.playMusic.ui.OwnProfileTest.signIn;
import static com.garrobex.mobile.playMusic.ui.PeopleSteps.text;
import static com.garrobex.mobile.playMusic.ui.PeopleSteps.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.garrobex.mobile.playMusic.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.Host;
import stubs.PlayApi;

@RunWith(RobolectricTestRunner.class)
public class SearchPeopleTest {
	private static void search(SearchPeopleActivity screen, String name) {
		((EditText) screen.findViewById(R.id.search_text)).setText(name);
		screen.findViewById(R.id.btn_search).performClick();
		Host.settle();
	}

	@Test
	public void searchByNameFollowFromTheListAndFindNobody() throws Exception {
		PlayApi.reset();
		PlayApi.addUser("mia", "secret", "Mia", "Moss", "mia@mail.example");
		String ann = PlayApi.addUser("ann", "pw", "Ann", "Lee", "ann@mail.example");
		PlayApi.addUser("bob", "pw", "Bob", "Hanna", "bob@mail.example");
		PlayApi.addUser("cat", "pw", "Cat", "Ray", "cat@mail.example");
		Host.boot();
		signIn("mia", "secret");

		FindFriendsActivity find = Host.launch(FindFriendsActivity.class, new Intent().putExtra("find_from_profile_screen", true));
		find.findViewById(R.id.find_names_friends_container).performClick();
		SearchPeopleActivity screen = Host.next();

		// ANN matches ann and also Bob Hanna, so the search ignores case and matches inside names.
		// Mia and Cat do not match, which leaves two rows once the footer is subtracted.
		search(screen, "ANN");
		ListView list = (ListView) screen.findViewById(R.id.list_searches);
		assertEquals(2, list.getAdapter().getCount() - list.getFooterViewsCount());
		View first = row(list, 0);
		assertEquals("Ann Lee", text(first, R.id.row_text));
		assertEquals("ann", text(first, R.id.row_secondary_text));
		assertEquals("Bob Hanna", text(row(list, 1), R.id.row_text));

		// The row was bound before the click, so after it the server state is checked and the row
		// is bound again to read its new label.
		first.findViewById(R.id.follow_button).performClick();
		Host.settle();
		assertTrue(user("mia", ann).getBoolean("_i_am_following"));
		assertEquals("Following", text(row(list, 0), R.id.follow_button));

		search(screen, "zed");
		assertEquals(0, list.getAdapter().getCount() - list.getFooterViewsCount());
		// With no results, the last adapter item, a footer, carries the no_users_found text.
		// shownText reads only the visible text under it.
		assertTrue(shownText(row(list, list.getAdapter().getCount() - 1)).contains(screen.getString(R.string.no_users_found)));
	}

	@Test
	public void aFollowThatTheServerRefusesIsUndoneOnTheRow() throws Exception {
		PlayApi.reset();
		String me = PlayApi.addUser("mia", "secret", "Mia", "Moss", "mia@mail.example");
		PlayApi.addUser("ann", "pw", "Ann", "Lee", "ann@mail.example");
		Host.boot();
		signIn("mia", "secret");
		SearchPeopleActivity screen = Host.launch(SearchPeopleActivity.class, new Intent());
		search(screen, "ann");
		// Ann blocks Mia after the list was shown.
		PlayApi.as("ann", "/users/block", "user_to_block", me);

		ListView list = (ListView) screen.findViewById(R.id.list_searches);
		// The list was shown before the block, so the refusal only comes from the server once the
		// follow is sent.
		row(list, 0).findViewById(R.id.follow_button).performClick();
		Host.settle();
		// The row falls back to Follow, and the server's refusal appears in a toast.
		assertEquals("Follow", text(row(list, 0), R.id.follow_button));
		assertTrue(ShadowToast.getTextOfLatestToast().contains("You are blocked by ann"));
	}
}
