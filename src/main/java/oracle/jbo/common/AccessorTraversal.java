/*
 * Reads slash-separated accessor paths one level at a time, as names or as attribute indices.
 */
package oracle.jbo.common;

import oracle.jbo.StructureDef;

/**
 * Accessor paths ("Acc1/Acc2/...") read level by level.
 */
public interface AccessorTraversal
{
  String[] getAccessorsAtLevel(int level);

  int[] getAccessorIndices(String rootPath, StructureDef rootDef, int level);
}
