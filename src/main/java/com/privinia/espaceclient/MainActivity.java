package com.privinia.espaceclient;

import com.getcapacitor.BridgeActivity;

/**
 * Conteneur Capacitor : héberge WebView ↔ natif.
 */
public class MainActivity extends BridgeActivity {}
