/*
 * Declares an empty model class with no fields or methods.
 */
package com.sydatec.eco_link2.models;

public class FileExplorer {
}
