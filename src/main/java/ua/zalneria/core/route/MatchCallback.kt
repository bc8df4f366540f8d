package ua.zalneria.core.route

import kotlin.jvm.internal.Ref
import kotlin.text.MatchResult

	class MatchCallback(val firstIndex: Ref.IntRef, val lastIndex: Ref.IntRef,val kind: Int): (Any?) -> Any? {
	
		/** Kind 0 checks a road candidate via MapMatcher; any other kind records the start of the
		 *  first regex match and the end of the last one. */
		override fun invoke(c: Any?): Any? {
			when(kind){
				0->	return MapMatcher.matchesEdgeDir(firstIndex, lastIndex, c as RoadCandidate)
				else->{
					 // -1 marks firstIndex as unset, so only the first match sets it.
					 if (firstIndex.element==-1) firstIndex.element = (c as MatchResult).range.first
						// range.last is inclusive, so +1 gives an exclusive end.
						lastIndex.element = (c as MatchResult).range.last+1
					 return""
				}
			}
		}
	}
