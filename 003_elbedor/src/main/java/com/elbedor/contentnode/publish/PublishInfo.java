package com.elbedor.contentnode.publish;

import com.elbedor.lib.render.RenderResult;

/**
 * Information about a publish run
 */
public interface PublishInfo {

	/**
	 * Return code of a successful run
	 */
	int RETURN_CODE_SUCCESS = 0;

	/**
	 * Return code of a failed run
	 */
	int RETURN_CODE_ERROR = 1;

	/**
	 * Get the return code of the run
	 * @return return code
	 */
	int getReturnCode();

	/**
	 * Get the render result of the run (messages of the rendered objects)
	 * @return render result
	 */
	RenderResult getRenderResult();

	/**
	 * Get the number of pages written by the run
	 * @return number of written pages
	 */
	int getPublishedPages();
}
