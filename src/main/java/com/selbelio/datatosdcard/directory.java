/*
 * Plain holder for one listed entry: its path and name, whether it is a folder, whether it is
 * ticked, a file count and a total size. Every field can be changed after construction through its
 * setter.
 */
package com.selbelio.datatosdcard;

class directory {
    private String path;
    private String filename;
    private boolean isDirectory;
    private boolean isChecked;
    private int howmanyfiles;
    private Long totalSize;
    /**
     * The arguments come in a different order from the fields (size before count, checked last),
     * so callers must match this order. The boxed totalSize is stored as given and may be null.
     */
    directory(String path, String filename, boolean isDirectory, Long totalSize, int howmanyfiles,boolean isChecked){
        this.path=path;
        this.filename=filename;
        this.isChecked=isChecked;
        this.isDirectory=isDirectory;
        this.totalSize=totalSize;
        this.howmanyfiles=howmanyfiles;
    }
    String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }



    public int getHowManyFiles(){
        return howmanyfiles;
    }
    public void setHowmanyfiles(int howmanyfiles){
        this.howmanyfiles=howmanyfiles;
    }



    boolean isChecked() {
        return isChecked;
    }

    /**
     * This is the only field with a package-private setter, so the tick state is the value other
     * classes in the package are expected to flip.
     */
    void setChecked(boolean checked) {
        isChecked = checked;
    }
    boolean isDirectory() {
        return isDirectory;
    }

    public void setDirectory(boolean directory) {
        isDirectory = directory;
    }

    public Long getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(Long totalSize) {
        this.totalSize = totalSize;
    }
}
