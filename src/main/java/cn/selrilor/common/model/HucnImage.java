/*
 * Pairs an image path with a selection flag; the flag starts false and changes only through
 * setSelect.
 */
package cn.selrilor.common.model;

/**
 * A local image in the picker grid and whether it is selected.
 */
public class HucnImage {

	private String path;
	private boolean select;

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public boolean isSelect() {
		return select;
	}

	public void setSelect(boolean select) {
		this.select = select;
	}

}
