/*
 * A plain stand-in for the MuPDF renderer's tap result, written from its callers in this project,
 * not from the renderer's source. The stand-in's pages hold nothing selectable, so a tap hits
 * Nothing.
 */
package com.artifex.mupdfdemo;

public enum Hit {
    Nothing, Annotation
}
