package cz.prideria.scantool.ui.screens

/**
 * Whether touches draw strokes or erase with a small or large eraser.
 */
private enum class AnnotationTool { Draw, EraserSmall, EraserLarge }
