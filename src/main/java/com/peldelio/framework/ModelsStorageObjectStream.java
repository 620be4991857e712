/*
 * Stores one object with Java serialization in a file, either given directly, named under the app
 * files directory, or named after the class. Streams are buffered and closed by
 * try-with-resources, writing creates parent directories first, and reading casts the result
 * unchecked to StorageType; the object written must be Serializable for ObjectOutputStream to
 * accept it.
 */
package com.peldelio.framework;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class ModelsStorageObjectStream<StorageType> extends ModelsStorage<StorageType> {

    private final File file;

    public ModelsStorageObjectStream(Class<StorageType> storageClass, File modelFile) {
	super(storageClass);
	file = modelFile;
    }

    public ModelsStorageObjectStream(Class<StorageType> storageClass, String modelFile) {
	super(storageClass);
	// The given name replaces the class-based storageName, so the file and the log entries use it.
	this.storageName = modelFile;
	file = new File(App.getInstance().getFilesDir(), storageName);
    }

    public ModelsStorageObjectStream(Class<StorageType> storageClass) {

	super(storageClass);

	file = new File(App.getInstance().getFilesDir(), storageName);

    }

    @Override
    public StorageType read() throws Exception {

	long tm = Log.startTimerSafe();
	StorageType model;
	try (ObjectInputStream inputStream = new ObjectInputStream(new BufferedInputStream(new FileInputStream(this.file)))) {
	    model = (StorageType) inputStream.readObject();
	}
	Log.stopTimerSafe(tm, this, "read", storageName);

	return model;

    }

    @Override
    public void write(StorageType models) throws Exception {

	long tm = Log.startTimerSafe();
	file.getParentFile().mkdirs();
	try (ObjectOutputStream outputStream = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(this.file)))) {
	    outputStream.writeObject(models);
	}
	Log.stopTimerSafe(tm, this, "write", storageName);

    }

    public boolean exists() {
	return file.exists();
    }

}
