/*
 * A plain stand-in for the MuPDF renderer's activity, written from its callers in this project,
 * not from the renderer's source: they use only its class object, as a lock.
 */
package com.artifex.mupdfdemo;

public class MuPDFActivity {
}
