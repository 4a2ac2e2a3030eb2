/*
 * Keeps a ranked table of names and scores for each category in memory, reading it from a record
 * store in the constructor and writing all of it back in save. The add method inserts into one
 * category's table in place, shifts the lower entries down and pushes out the last one. Nothing
 * reaches the store until save is called. The getters index straight into the arrays.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * The best entries of each category, kept as record 1 of a record store: for every category and
 * entry in turn the name as UTF and the score as an int. A fresh store starts with the defaults.
 */
public class HallOfFame {
    private String storeName;
    private boolean higherFirst;
    private String[][] names;
    private int[][] scores;

    /**
     * The record is read as exactly categories times entries pairs, so the arguments must match
     * the shape that was saved: a shorter record makes readUTF or readInt throw an EOFException,
     * and extra pairs are ignored.
     */
    public HallOfFame(String storeName, String defaultName, int defaultScore, int categories, int entries, boolean higherFirst) throws Exception {
        this.storeName = storeName;
        this.higherFirst = higherFirst;
        this.names = new String[categories][entries];
        this.scores = new int[categories][entries];
        // Passing true creates the store if it is missing, so a first run finds it empty.
        RecordStore store = RecordStore.openRecordStore(storeName, true);
        try {
            DataInputStream data = null;
            // Only an empty store falls back to the defaults; otherwise record 1 is taken to be
            // the one that save writes.
            if (store.getNumRecords() > 0) {
                data = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            }
            for (int i = 0; i < categories; ++i) {
                for (int j = 0; j < entries; ++j) {
                    this.names[i][j] = data != null ? data.readUTF() : defaultName;
                    this.scores[i][j] = data != null ? data.readInt() : defaultScore;
                }
            }
        }
        finally {
            // The store is closed even when a read throws, and the constructor then fails with
            // that exception.
            store.closeRecordStore();
        }
    }

    public void add(int category, String name, int score) {
        String[] names = this.names[category];
        int[] scores = this.scores[category];
        // A new entry goes below the ones it ties with; one that places below the last is dropped.
        int index = 0;
        // With higherFirst and scores 70, 50, 50, 0, adding 60 stops at index 1 because 50 >= 60
        // is false, so the result is 70, 60, 50, 50; a score equal to the last entry scans past it
        // and is dropped.
        while (index < scores.length && (this.higherFirst ? scores[index] >= score : scores[index] <= score)) {
            ++index;
        }
        if (index == scores.length) {
            return;
        }
        // Copying from the bottom up overwrites the last entry first, so that entry falls out; an
        // out-of-range category throws before anything moves.
        for (int i = scores.length - 1; i > index; --i) {
            names[i] = names[i - 1];
            scores[i] = scores[i - 1];
        }
        names[index] = name;
        scores[index] = score;
    }

    public void save() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        for (int i = 0; i < this.names.length; ++i) {
            for (int j = 0; j < this.names[i].length; ++j) {
                data.writeUTF(this.names[i][j]);
                data.writeInt(this.scores[i][j]);
            }
        }
        byte[] record = bytes.toByteArray();
        RecordStore store = RecordStore.openRecordStore(this.storeName, true);
        try {
            // In an empty store addRecord creates the first record, which MIDP numbers 1, so the
            // constructor's getRecord(1) finds it; later saves replace it whole.
            if (store.getNumRecords() == 0) {
                store.addRecord(record, 0, record.length);
            } else {
                store.setRecord(1, record, 0, record.length);
            }
        }
        finally {
            store.closeRecordStore();
        }
    }

    public int getScore(int category, int index) {
        return this.scores[category][index];
    }

    public String getName(int category, int index) {
        return this.names[category][index];
    }

    public int getCategoryCount() {
        return this.names.length;
    }

    public int getEntryCount() {
        // This reads row 0, so it throws for zero categories; every row has the constructor's
        // entry count.
        return this.names[0].length;
    }
}
