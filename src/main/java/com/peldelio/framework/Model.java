/*
 * Gives subclasses a key and a display name, read by reflection from public fields marked with the
 * nested Key and Name annotations; the matching field is cached per class in static maps. Ordering
 * compares primary-strength collation keys of the names under the default locale. Each instance
 * caches its collation key until its name changes. Instances round-trip through Java serialization
 * wrapped in Base64 text, and failures are logged and yield null.
 */
package com.peldelio.framework;

import android.util.Base64;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.text.CollationKey;
import java.text.Collator;
import java.util.HashMap;
import java.util.Locale;

/**
 * Base class for application models.
 * Provides methods for model identification and serialization.
 */
public abstract class Model implements LogSource, Serializable, Comparable<Model>
{
    /**
     * An entry is stored only once a marked field is found, so classes with no marked field are
     * rescanned on every call.
     */
    private transient static final HashMap<Class<? extends Model>, Field> cachedKeyFields = new HashMap<Class<? extends Model>, Field>();
    private transient static final HashMap<Class<? extends Model>, Field> cachedNameFields = new HashMap<Class<? extends Model>, Field>();

    private transient static final long serialVersionUID = 1L;

    /**
     * Transient, so it is dropped on serialization and rebuilt lazily by getCollationKey.
     */
    private transient CollationKey cachedCollationKey;

    private transient static final Collator collator = Collator.getInstance(Locale.getDefault());

    static
    {
        // Collator configuration for instances in this or inheriting classes
        collator.setStrength(Collator.PRIMARY);
    }

    /**
     * Returns this model object's unique key.
     */
    public Object getKey()
    {
        Field keyField = cachedKeyFields.get(getClass());

        if (keyField == null)
        {
            // getFields sees only public fields, inherited ones included, and the first annotated
            // field wins.
            for (Field current : getClass().getFields())
            {
                if (current.getAnnotation(Key.class) != null)
                {
                    keyField = current;

                    cachedKeyFields.put(getClass(), keyField);

                    break;
                }
            }
        }

        try
        {
            // With no Key field, keyField is null, and the resulting exception is caught. The
            // method then returns null, as it does on any access failure.
            return (keyField.get(this));
        }
        catch (Exception e)
        {
            return (null);
        }
    }

    /**
     * Returns this model object's name.
     */
    public String getName()
    {
        Field nameField = cachedNameFields.get(getClass());

        if (nameField == null)
        {
            for (Field current : getClass().getFields())
            {
                if (current.getAnnotation(Name.class) != null)
                {
                    nameField = current;

                    cachedNameFields.put(getClass(), nameField);

                    break;
                }
            }
        }

        if (nameField == null)
        {
            // Falls back to Object's text of the class name and hash code.
            return (super.toString());
        }
        else
        {
            try
            {
                // A non-String field value fails the cast, which is caught, logged, and answered
                // with null.
                return ((String) nameField.get(this));
            }
            catch (Exception e)
            {
                Log.exception(e);

                return (null);
            }
        }

    }

    private CollationKey getCollationKey()
    {
        // A null name sorts as an empty one; a changed name gets a new key.
        String name = getName() == null ? "" : getName();
        if (cachedCollationKey == null || !cachedCollationKey.getSourceString().equals(name))
        {
            cachedCollationKey = collator.getCollationKey(name);
        }

        return (cachedCollationKey);
    }

    /**
     * Returns this model object's name.
     */
    @Override
    public String toString()
    {
        // May return null when the Name field holds null.
        return (getName());
    }

    @Override
    public int compareTo(Model model)
    {
        // At primary strength, "apple" and "Apple" compare as 0. A null argument throws.
        return (getCollationKey().compareTo(model.getCollationKey()));
    }

    public static Model fromObjectString(String objectString)
    {
        Model result = null;

        try
        {
            // Bad Base64, a stream failure, or an object that is not a Model is caught and logged,
            // leaving result null.
            ObjectInputStream objectInputStream = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(objectString, Base64.DEFAULT)));

            result = (Model) objectInputStream.readObject();

            objectInputStream.close();
        }
        catch (Exception e)
        {
            Log.exception("Model", "fromObjectString", e);
        }

        return (result);
    }

    public String toObjectString()
    {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        try
        {
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);

            objectOutputStream.writeObject(this);

            objectOutputStream.close();
        }
        catch (Exception e)
        {
            Log.exception(this, "toObjectString", e);

            return (null);
        }

        // The same DEFAULT flags are used here and in fromObjectString, so that method can decode
        // this output.
        return (new String(Base64.encode(byteArrayOutputStream.toByteArray(), Base64.DEFAULT)));
    }

    @Override
    @JsonIgnore
    public String getLogSourceName()
    {
        return (getClass().getSimpleName());
    }

    /**
     * Runtime retention is needed for getAnnotation to see the marker during the field scans.
     */
    @Target({ElementType.FIELD})
    @Retention(RetentionPolicy.RUNTIME)
    protected @interface Key
    {
    }

    @Target({ElementType.FIELD})
    @Retention(RetentionPolicy.RUNTIME)
    protected @interface Name
    {
    }
}
