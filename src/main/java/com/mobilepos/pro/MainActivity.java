package com.mobilepos.pro;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import app.print.ReceiptPrinter;

import java.util.concurrent.Executors;

/**
 * The program's start: it creates the print service and keeps it, so callers reach the print jobs.
 */
public class MainActivity extends Activity {
    public ReceiptPrinter printer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.printer = new ReceiptPrinter(this, new Handler(Looper.getMainLooper()), Executors.newSingleThreadExecutor());
    }
}
