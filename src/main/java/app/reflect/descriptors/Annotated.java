/*
 * Anything that can report its annotations as an AnnotationSet.
 */
package app.reflect.descriptors;

public interface Annotated {
   AnnotationSet getAnnotations();
}
