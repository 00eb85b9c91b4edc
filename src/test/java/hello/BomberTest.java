/*
 * Starts the game in the emulator and checks the first state it settles in: the main list after
 * the splash, and a record store named manasoft holding six records with a 12-byte sixth record.
 * The second test removes two records and builds a new GameCanvas, checking that its constructor
 * rebuilds a full store numbered from 1.
 */
package hello;

import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class BomberTest {

    private Phone phone;

    @After
    public void close() {
        phone.close();
    }

    @Test
    public void startsOnTheMainMenuWithTheStoreBuilt() throws Exception {
        phone = new Phone();
        assertEquals(1, phone.canvas.state);
        Phone.waitFor(() -> phone.canvas.menu.menuLevel == 1);
        assertEquals(0, phone.canvas.menu.screen);
        assertEquals(0, phone.canvas.menu.introTicks);
        RecordStore store = RecordStore.openRecordStore("manasoft", false);
        assertEquals(6, store.getNumRecords());
        assertEquals(12, store.getRecordSize(6));
    }

    @Test
    public void aStoreLeftWithSomeRecordsIsRebuiltWithIdsOneToSix() throws Exception {
        phone = new Phone();
        RecordStore store = RecordStore.openRecordStore("manasoft", false);
        // Deleting ids 6 and 5 leaves four records, so the canvas built next finds an incomplete
        // store rather than an empty or full one.
        store.deleteRecord(6);
        store.deleteRecord(5);
        store.closeRecordStore();
        new GameCanvas((Bomber) MIDletBridge.getCurrentMIDlet());
        store = RecordStore.openRecordStore("manasoft", false);
        // Six records again, with record 6 back at 12 bytes.
        assertEquals(6, store.getNumRecords());
        assertEquals(1, store.getRecord(1)[0]);
        assertEquals(12, store.getRecordSize(6));
    }
}
