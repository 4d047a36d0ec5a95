/*
 * While the field is enabled, pressing Return calls the attached button's listener with zeros and
 * consumes the key. Other keys, and any key while disabled, fall through to the superclass
 * handling.
 */
package app.linkage;

import org.lwjgl.input.Keyboard;

class KeyHandlerPanel extends KeyAdapter
{
    final Button button;
    final BaseView owner;
    
    KeyHandlerPanel(BaseView owner, int maxLength, Button button)
    {
        // maxLength is passed unchanged to the superclass.
        super(maxLength);
        this.owner=owner;
        this.button=button;
    }
    @Override
    public boolean handleCharInput(char character, int keyCode)
    {
        if(!isEnabled())
            return super.handleCharInput(character, keyCode);
        // Enter fires the button's listener
        if(keyCode == Keyboard.KEY_RETURN)
        {
            button.getListener().onChange(0, 0, 0);
            return true;
        }
        return super.handleCharInput(character, keyCode);
    }
}
