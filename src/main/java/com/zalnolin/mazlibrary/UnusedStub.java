/*
 * Final class whose private constructor prevents any instances; it declares nothing else.
 */
package com.zalnolin.mazlibrary;

public final class UnusedStub {

    private UnusedStub() {
    }

}
