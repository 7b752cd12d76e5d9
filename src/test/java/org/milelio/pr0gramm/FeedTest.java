package org.milelio.pr0gramm;

import org.junit.Test;
import org.milelio.pr0gramm.activities.MainActivity;
import org.milelio.pr0gramm.api.Methods;
import org.milelio.pr0gramm.app.Element;
import org.milelio.pr0gramm.stub.StubServer;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class FeedTest extends AppTest {

    @Test
    public void frontpageShowsPromotedSfwItemsNewestPromotionFirst() {
        MainActivity main = frontpage();
        assertEquals(1, Methods.getFilter(main));
        List<Long> expected = new ArrayList<>();
        for (int i = site.items.size() - 1; i >= 0 && expected.size() < 120; i--) {
            StubServer.Item item = site.items.get(i);
            if (item.promoted > 0 && item.flags == 1) expected.add(item.id);
        }
        List<Long> shown = new ArrayList<>();
        for (Element element : main.elements) shown.add(element.id);
        assertEquals(expected, shown);
    }
}
