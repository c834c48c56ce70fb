package com.gardenor.aw1;

// Element type of MainActivity's entries list, which nothing fills or reads
public class ListEntry {
}
