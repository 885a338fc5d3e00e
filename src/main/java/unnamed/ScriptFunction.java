package unnamed;

/**
 * <p>Describes a function read from a script file.</p>
 */
class ScriptFunction
{
    ResourceFile owner;
    int offset; // script position
    short index;
    short paramCount;
    short localCount; // local variable count
    
    ScriptFunction(ResourceFile parent, short id, short procParams, short procLocals)
    {
        
        // parent for indexing
        owner = parent;
        
        index = id;
        owner.procs[index] = this;
        
        // code offset of this function
        offset = parent.offsets[id];

        // param count
        paramCount=procParams;
        // local variable count
        localCount=procLocals;
    }

    public String describe()
    {
        return owner.name + ".<" + "function " + index + ">";
    }

} // end ScriptFunction
