package com.obnonor.visualeditor.ui;

import java.util.Stack;

import com.obnonor.common.xml.XmlParser;

/**
 * Undo and redo of a designer's document, kept as snapshots of the document text. One step
 * runs from the first change to the next fired event, or over a whole trap.
 */
public class UndoRedoAction {
	private Designer _designer;
	private Stack<String> _undo = new Stack<String>();
	private Stack<String> _redo = new Stack<String>();
	private int _trap;
	private boolean _open;

	UndoRedoAction(Designer designer) {
		_designer = designer;
	}

	/**
	 * While the trap is set, all changes make one undo step.
	 */
	public void setMultipleUndoRedoTrap(boolean trap) {
		if (trap) {
			// Traps nest; only the last release closes the step.
			_trap++;
		} else if (_trap > 0 && --_trap == 0) {
			_open = false;
		}
	}

	/** Records the document before the first change of a step. */
	void record() {
		if (!_open) {
			// The whole document text is saved before the first change of a step; a new change
			// discards the redo history.
			_undo.push(_designer.getDocumentText());
			_redo.clear();
			_open = true;
		}
	}

	/** Ends the current step unless a trap holds it open. */
	void endStep() {
		if (_trap == 0) {
			_open = false;
		}
	}

	public void undo() {
		swap(_undo, _redo);
	}

	public void redo() {
		swap(_redo, _undo);
	}

	private void swap(Stack<String> from, Stack<String> to) {
		// Closes the step so the first change after undo or redo records anew.
		_open = false;
		String text = _designer.getDocumentText();
		// steps that changed nothing are skipped
		while (!from.isEmpty() && from.peek().equals(text)) {
			from.pop();
		}
		if (!from.isEmpty()) {
			// The current text goes onto the other stack before the document is replaced;
			// setFileDocument rebuilds the models and clears the selection.
			to.push(text);
			_designer.setFileDocument(XmlParser.parseString(from.pop()));
		}
	}
}
