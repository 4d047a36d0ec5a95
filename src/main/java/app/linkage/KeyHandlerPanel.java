package app.linkage;

import org.lwjgl.input.Keyboard;

class KeyHandlerPanel extends KeyAdapter
{
    final Button hud;
    final BaseView owner;
    
    KeyHandlerPanel(BaseView owner, int maxLength, Button button)
    {
        super(maxLength);
        this.owner=owner;
        hud=button;
    }
    @Override
    public boolean handleCharInput(char character, int keyCode)
    {
        if(!isEnabled())
            return super.handleCharInput(character, keyCode);
        // key code 28 fires the controller's listener
        if(keyCode == Keyboard.KEY_RETURN)
        {
            hud.getListener().onChange(0, 0, 0);
            return true;
        }
        return super.handleCharInput(character, keyCode);
    }
}
