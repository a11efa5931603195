/*
 * SetCurrentDirectory accepts a directory name and performs no action.
 */
package com.lordeto.soundanalyzer;

public class FileSystemTools {

    public void SetCurrentDirectory(String nameDir){

    }
}
