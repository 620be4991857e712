/*
 * Base for saving and loading one object of a given class, keeping that class for reading back and
 * a storage name that defaults to its simple class name.
 */
package com.peldelio.framework;

public abstract class ModelsStorage<StorageType> implements LogSource {

    protected final Class storageClass;
    protected String storageName;
    
    protected static final String LOG_SOURCE = "ModelsStorage";

    public abstract StorageType read() throws Exception;

    public abstract void write(StorageType models) throws Exception;

    @Override
    public String getLogSourceName() {

	return LOG_SOURCE;

    }

    public ModelsStorage(Class<StorageType> storageClass) {

	this.storageClass = storageClass;
	storageName = storageClass.getSimpleName();
	
    }

}
