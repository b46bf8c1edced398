/*
 * Holds one lazily created, shared map from a function name to its SAJFunction object, built once
 * with every built-in function. Callers get it through getInstance, then resolve a name with
 * lookup or test it with contains. surrenderMemory drops the shared instance, so the next
 * getInstance call builds a new table with fresh function objects. initFunc is the only path that
 * fills the map, and it tells each function the name it is stored under.
 */
package com.belsator.mccal.en;

import java.util.HashMap;

/**
Handle table of functions, and lookup function by name.
*/
public class SAJFunctionTable {

    // Singleton
	private static SAJFunctionTable sSingleton = null;

    /** Get instance, singleton object.
	 *
	 * @return Singleton object
	 */
	public static SAJFunctionTable getInstance() {
		// The table is built on the first call, and again on the first call after surrenderMemory
		// has cleared it.
		if (sSingleton == null)
			sSingleton = new SAJFunctionTable();
		return sSingleton;
	}
    public static void surrenderMemory() {
        // Callers that still hold the old instance keep using it and its function objects, while
        // later getInstance calls get a new one.
        sSingleton = null;
    }

    // table of function.
    private HashMap<String,SAJFunction> table;

    /**
     Init Function.
    */
    private SAJFunctionTable() {
        // The map must exist before any initFunc call below, because initFunc writes straight into
        // it.
        table = new HashMap<String,SAJFunction>();
        this.initFunc("sin", new SinFunc());
        this.initFunc("cos", new CosFunc());
        this.initFunc("tan", new TanFunc());
        this.initFunc("sinh", new SinhFunc());
        this.initFunc("cosh", new CoshFunc());
        this.initFunc("tanh", new TanhFunc());
        this.initFunc("asin", new AsinFunc());
        this.initFunc("acos", new AcosFunc());
        this.initFunc("atan", new AtanFunc());
        this.initFunc("atan2", new Atan2Func());
        this.initFunc("asinh", new AsinhFunc());
        this.initFunc("acosh", new AcoshFunc());
        this.initFunc("atanh", new AtanhFunc());
        this.initFunc("dms", new DmsFunc());
        this.initFunc("polar", new PolarFunc());
        this.initFunc("ln", new LnFunc());
        this.initFunc("log", new LogFunc());
        this.initFunc("sqrt", new SqrtFunc());
        this.initFunc("cbrt", new CbrtFunc());
        this.initFunc("xrt", new AnyRtFunc());
        this.initFunc("abs", new AbsFunc());
        this.initFunc("pi", new PiFunc());
        this.initFunc("e", new EFunc());
        this.initFunc("power", new PowerFunc());
        this.initFunc("ans", new AnsFunc());
        this.initFunc("sigma", new SigmaFunc());
        this.initFunc("repeat", new RepeatFunc());
        this.initFunc("max", new MaxFunc());
        this.initFunc("min", new MinFunc());
        this.initFunc("round", new RoundFunc());
        this.initFunc("floor", new FlrFunc());
        this.initFunc("ceil", new CeilFunc());
        this.initFunc("random", new RandomFunc());
        this.initFunc("frac", new FracFunc());
        this.initFunc("combi", new CombiFunc());
        this.initFunc("perm", new PermFunc());
        this.initFunc("ex", new ExFunc());
        this.initFunc("gammaln", new GammaLn());
        this.initFunc("gamma", new Gamma());
        this.initFunc("conj", new ConjFunc());
        this.initFunc("re", new RealPartFunc());
        this.initFunc("im", new ImagPartFunc());
        this.initFunc("rect", new RectFunc());
        this.initFunc("angl", new AnglFunc());
        this.initFunc("if", new IfFunc());
        this.initFunc("print", new PrintFunc());
        this.initFunc("input", new InputFunc());
        this.initFunc("loop", new LoopFunc() );
        this.initFunc("while", new WhileFunc() );
        this.initFunc("times", new TimesFunc() );
        this.initFunc("gets", new GetsFunc() );
        this.initFunc("hex", new HexFunc());
        this.initFunc("sd", new SdFunc());
        this.initFunc("oct", new OctFunc());
        this.initFunc("ave", new AveFunc());
        this.initFunc("sstat", new SStatFunc());
        this.initFunc("mxTrp", new MxTrp());
        this.initFunc("mxInv", new MxInv());
        this.initFunc("mxInv2", new MxInv2());
        this.initFunc("mxSlv", new MxSolv2());
        this.initFunc("mxDim", new MxDim());
        this.initFunc("mxSizes", new MxSizes());
        this.initFunc("mxDet", new MxDet());
        this.initFunc("mxEigVal", new MxEigVal());
        // This name and the next one each get their own MxEig object, so each object is given its
        // own name through setStr.
        this.initFunc("mxEigVec", new MxEig());
        this.initFunc("mxEig", new MxEig());
        this.initFunc("hms", new HmsFunc());
        this.initFunc("polyVal", new PolyVal());
        this.initFunc("polyMul", new PolyMul());
        this.initFunc("polyAdd", new PolyAdd());
        this.initFunc("polySub", new PolySub());
        this.initFunc("polyDiv", new PolyDiv());
        this.initFunc("polyDer", new PolyDer());
        this.initFunc("polySolv", new PolySolv());
        this.initFunc("stop", new StopFunc());
    }

    /**
    * Help Init Process.
    * @param namestring   function name
    * @param func   function
    */
    private void initFunc(String namestring, SAJFunction func) {
        // The name is set before the object is stored, so every stored function carries the key it
        // is registered under.
        func.setStr(namestring);
        // HashMap.put replaces an earlier entry with the same key, so if a name were registered
        // twice, the later function would be the one found.
        table.put(namestring, func);
    }

    /**
     * Get a function, given its name.
    *
    * @param key   function name
    * @return The function. null, if no such function exists.
    */
    public SAJFunction lookup( String key ) {
        // The match is exact and case-sensitive, so "Sin" returns null while "sin" finds the sine
        // function.
        return table.get( key );
    }

    /**
    * Get number of functions.
    * @return Number of functions.
    */
    public int size() {
        // Counts distinct names rather than distinct classes: "mxEig" and "mxEigVec" count as two.
        return table.size();
    }

    /**
     * Test whether a function exists.
     *
    * @param key Function name
    * @return true, function exists. false, function does not exist.
    */
    public boolean contains( String key ) {
        // Every stored value is a real object, so this gives the same answer as lookup(key) !=
        // null.
        return table.containsKey( key );
    }
}
