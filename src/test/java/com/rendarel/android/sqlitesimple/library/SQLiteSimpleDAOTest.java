/*
 * Exercises SQLiteSimpleDAO through the two DAOs that MainApplication builds, with Robolectric
 * providing the application and its SQLite database. Entities are made with Gson from JSON, as the
 * web service would send them. Both tests insert model 1, so they rely on each test starting from
 * an empty database.
 */
package com.rendarel.android.sqlitesimple.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.google.gson.Gson;
import com.torrivia.virtual.plan.android.MainApplication;
import com.torrivia.virtual.plan.android.models.Model;
import com.torrivia.virtual.plan.android.models.User;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Through the DAOs of the app, as MainApplication creates them on the one database.
 */
@RunWith(RobolectricTestRunner.class)
public class SQLiteSimpleDAOTest {

    private final MainApplication application = (MainApplication) RuntimeEnvironment.getApplication();

    private static Model model(int id) {
        // No image or owner is given, so these read back with both of them null.
        return new Gson().fromJson("{\"id\":" + id + ",\"name\":\"Plan " + id + "\",\"urlImage\":\"plan.png\"}", Model.class);
    }

    @Test
    public void bothTablesStoreAndReadBack() throws Exception {
        application.getUserDAO().create(new Gson().fromJson("{\"email\":\"marie@example.com\"}", User.class));
        assertEquals("marie@example.com", application.getUserConnect().getEmail());

        // Inserted out of order so that readAllAsc has to sort by id to give 1, 2, 3, 4.
        for (int id : new int[]{3, 1, 2}) {
            application.getModelDAO().create(model(id));
        }
        Model withImage = model(4);
        // Includes a zero and a negative byte, which are not valid text, so the BLOB round trip is
        // checked byte for byte.
        withImage.setImage(new byte[]{(byte) 0x89, 'P', 'N', 'G', 0, -1});
        withImage.setUserEmail("marie@example.com");
        application.getModelDAO().create(withImage);

        Model read = application.getModelDAO().read(4);
        assertEquals("Plan 4", read.getName());
        assertEquals("plan.png", read.getUrlImage());
        assertEquals("marie@example.com", read.getUserEmail());
        assertArrayEquals(withImage.getImage(), read.getImage());
        // An id with no row gives null, not an exception.
        assertNull(application.getModelDAO().read(9));

        List<Integer> ids = new ArrayList<Integer>();
        for (Model model : application.getModelDAO().readAllAsc()) {
            ids.add(model.getId());
        }
        assertEquals(List.of(1, 2, 3, 4), ids);
    }

    @Test
    public void aRefusedRowIsWrappedAndDeleteRemovesTheRow() throws Exception {
        application.getModelDAO().create(model(1));
        // The same primary key a second time: the SQLException from SQLite reaches the caller
        // wrapped in SQLLiteException.
        assertThrows(SQLLiteException.class, () -> application.getModelDAO().create(model(1)));

        application.getModelDAO().delete(1);
        assertNull(application.getModelDAO().read(1));
    }
}
