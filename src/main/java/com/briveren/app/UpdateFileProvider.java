/*
 * A FileProvider subclass with no code of its own, used to register a separate provider.
 */
package com.briveren.app;

import androidx.core.content.FileProvider;

public final class UpdateFileProvider extends FileProvider {}
