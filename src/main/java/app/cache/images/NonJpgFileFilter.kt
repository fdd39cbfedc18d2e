/*
 * Predicate that passes only files whose name does not end in ".jpg", ignoring case.
 */
package app.cache.images

import java.io.File

class NonJpgFileFilter : (File) -> Boolean
{
	companion object
	{
		val instance = NonJpgFileFilter()
	}
	
	// For example, "photo.JPG" is rejected, while "photo.jpeg" and "photo" are accepted.
	fun accept(file : File) : Boolean = !file.name.endsWith(".jpg", true)
	
	override fun invoke(file : File) : Boolean = accept(file)
}
