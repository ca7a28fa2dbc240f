package com.obrilio.driver;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

// Registered by MainActivity so the web layer can reach it by name; it has no methods of its own.
@CapacitorPlugin(name = "FileExchange")
public class FileExchangePlugin extends Plugin {}
