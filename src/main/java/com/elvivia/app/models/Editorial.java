/*
 * Holds one editorial item keyed by position, with images and a list of suggested items.
 */
package com.elvivia.app.models;

import com.peldelio.framework.Model;
import com.peldelio.framework.Models;

public class Editorial extends Model {

    @Name
    public String name;

    @Key
    public long position;

    public Images images;

    public Models<Suggestion> suggestItems;

}
