package com.fenvotra.mobileeconomist;

/**
 * Two-value enum naming an expand or a collapse state.
 */
enum ExpandCollapseMode 
	{
		rcmExpande,
		rcmCollapse
	}
