/*
 * Splits slash-separated accessor paths and reports which accessor name each path has at a given
 * depth, then maps those names to attribute indices in a structure definition.
 */
package oracle.jbo.common;

import java.util.ArrayList;
import java.util.StringTokenizer;

import oracle.jbo.AttributeDef;
import oracle.jbo.StructureDef;

public class AccessorNameTokenizer implements AccessorTraversal {
    private String[] mAccessorPaths;
    private StringTokenizer[] tokenizers;
    
    public AccessorNameTokenizer(String[] accessorPaths) {
        mAccessorPaths = accessorPaths;
        tokenizers = new StringTokenizer[accessorPaths.length];
    }
    
    /**
     * Tokenizers are rebuilt on every call, so each call starts from the beginning of every path.
     * Level counts from zero: for paths "A/B" and "C" at level 1, "A/B" yields B, while "C" passes
     * the count check but has no token left and adds nothing.
     */
    public String[] getAccessorsAtLevel(int level) {
        for (int i = 0; i < mAccessorPaths.length; i++)
        {
            tokenizers[i] = new StringTokenizer(mAccessorPaths[i], "/");
        }
        ArrayList c = new ArrayList();
        
        for (int i = 0; i < tokenizers.length; i++)
        {
            if (tokenizers[i].countTokens() >= level)
            {
                // Eat the first tokens
                for (int j=0; j < level; j++) {
                    tokenizers[i].nextToken();
                }
                // Get the nth token
                if (tokenizers[i].hasMoreTokens()) {
                    c.add(tokenizers[i].nextToken());       
                }
            }
        }
        return (String[]) c.toArray(new String[0]);
    }

    /**
     * Indices come out in the order of getAccessorsAtLevel; rootPath is not read.
     */
    public int[] getAccessorIndices(String rootPath,
                                    StructureDef rootDef,
                                    int level) {
        String[] accessorNames = getAccessorsAtLevel(level);
        int[] attrIndices = new int[accessorNames.length];
        
        for (int i = 0; i < accessorNames.length; i++)
        {
            AttributeDef accessor = rootDef.findAttributeDef(accessorNames[i]);
            attrIndices[i] = accessor.getIndex();
        }
        return attrIndices;
    }

}
