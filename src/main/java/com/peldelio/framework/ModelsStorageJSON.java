/*
 * Stores one object as JSON in a file through a shared Jackson ObjectMapper, by default in the app
 * files directory under the class's simple name. Reading and writing are timed through Log, and
 * writing creates parent directories first.
 */
package com.peldelio.framework;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.text.SimpleDateFormat;

public class ModelsStorageJSON<StorageType> extends ModelsStorage<StorageType> {

    private final File file;
    
    public static final ObjectMapper mapper = new ObjectMapper();
    
    static{
        // Unknown properties are ignored and a single value is accepted where an array is
        // expected, so older or looser files still read.
        mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        mapper.enable(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY);
        // Dates are written and read as day.month.year hour:minute:second.
        mapper.setDateFormat(new SimpleDateFormat("dd.MM.yyyy HH:mm:ss"));
    }

    public ModelsStorageJSON(Class<StorageType> storageClass) {
        super( storageClass);

	file = new File(App.getInstance().getFilesDir(), storageName);

    }

    public ModelsStorageJSON(Class<StorageType> storageClass, File modelFile) {
	super( storageClass);

	file = modelFile;

    }

    @Override
    public StorageType read() throws Exception {
	long tm = Log.startTimerSafe();
	StorageType model = (StorageType) mapper.readValue(this.file, storageClass);
	Log.stopTimerSafe(tm, this, "read", model.getClass().getSimpleName());
	return model;
    }

    @Override
    public void write(StorageType models) throws Exception {
	long tm = Log.startTimerSafe();
	file.getParentFile().mkdirs();
	mapper.writeValue(file, models);
	Log.stopTimerSafe(tm, this, "write", storageName);
    }

    public boolean exists() {
	return file.exists();
    }

}
