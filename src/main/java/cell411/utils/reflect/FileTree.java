/*
 * Walks a root directory recursively at construction and maps each entry's slash-joined relative
 * path to its File; keys start with a slash, so root child a/b.txt is keyed /a/b.txt.
 */
package cell411.utils.reflect;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;

public class FileTree {
    final File mRoot;
    final Map<String, File> mFiles;

    FileTree(@Nonnull File root){
        mRoot=root;
        mFiles=new HashMap<>();
        fill(mRoot,"");
    }

    private void fill(@Nonnull File file, String path) {
        String[] list = file.list();
        // list() returns null for a non-directory or on I/O error, which stops recursion there.
        if(list==null)return;
        while(path.endsWith("/"))
            path.substring(0,path.length()-1);
        String prefix=path+"/";
        for(String name:list){
            File child=new File(file, name);
            String key=prefix+name;
            mFiles.put(key,child);
            if(child.isDirectory()){
                fill(child,key);
            }
        }
    }
}
