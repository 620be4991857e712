/*
 * Package-private base for loader callbacks, adding nothing to ExceptionHandler's members.
 */
package com.peldelio.framework.loaders;

import com.peldelio.framework.ExceptionHandler;

interface LoaderCallback extends ExceptionHandler {

}
