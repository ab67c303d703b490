/* GigaSpaces XAP stand-in (stubs/): written from the project's call sites only. */
package com.gigaspaces.query;

/** A query for entries of type T. */
public interface ISpaceQuery<T> {
}
