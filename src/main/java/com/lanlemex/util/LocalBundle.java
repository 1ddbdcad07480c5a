package com.lanlemex.util;

import java.util.HashMap;

/**
 * In-memory values handed between screens of one process, by key (put, get, remove).
 */
public class LocalBundle extends HashMap<String, Object> {
}
